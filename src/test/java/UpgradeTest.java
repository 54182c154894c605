/*
 * Drives Upgrade end to end against a SwitchStub. Each test builds a flash folder holding two html
 * pages and old.bin, and a TFTP folder holding a two-entry tar and a truncated copy of it. It then
 * starts the stub on a free loopback port in a daemon thread and runs Upgrade through an
 * AppletViewer whose codebase points at that port. Outcomes are checked through Upgrade's fields,
 * read by reflection, and through the files and configure commands the stub saw.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Upgrade as AppletViewer hosts it against a SwitchStub on a free port. */
class UpgradeTest
{
    @TempDir
    Path dir;
    Path flash, tftp;
    SwitchStub stub;

    @BeforeEach
    void startSwitch() throws IOException
    {
        flash = Files.createDirectories(dir.resolve("flash"));
        tftp = Files.createDirectories(dir.resolve("tftp"));
        Files.createDirectories(flash.resolve("html"));
        Files.writeString(flash.resolve("html/a.html"), "a");
        Files.writeString(flash.resolve("html/b.html"), "b");
        Files.writeString(flash.resolve("old.bin"), "old image");
        byte[] tar = tar();
        Files.write(tftp.resolve("new.tar"), tar);
        // cut inside the data of the entry after the .bin
        Files.write(tftp.resolve("cut.tar"), Arrays.copyOf(tar, 3 * 512 + 4));
        // Port 0 lets the system pick a free port, which upgrade() reads back from the socket.
        stub = new SwitchStub(0, flash, tftp);
        Thread thread = new Thread(stub);
        // Daemon, so a stub still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterEach
    void stopSwitch() throws IOException
    {
        // Closing makes the pending accept throw, and run's loop then sees isClosed and ends the
        // stub thread.
        stub.socket.close();
    }

    @Test
    void upgradeWithTarListingRenamesAndSetsBootImage() throws Exception
    {
        assertUpgraded("t");
        assertFalse(Files.exists(flash.resolve("old.bin")));
        assertEquals("new image", Files.readString(flash.resolve("ia2.bin")));
        assertEquals(List.of("no file prompt", "boot system flash:ia2.bin"), stub.config);
    }

    @Test
    void upgradeWithoutTarListingExtractsOnly() throws Exception
    {
        assertUpgraded("n");
        assertTrue(Files.exists(flash.resolve("old.bin")));
        assertEquals(List.of("no file prompt"), stub.config);
    }

    @Test
    void failuresNameTheStepThatFailed() throws Exception
    {
        assertFailed(upgrade("t", "missing.tar"), "on tar /x files");
        // With a listing, the truncated tar must fail at the listing step and leave old.bin in
        // place.
        assertFailed(upgrade("t", "cut.tar"), "on tar /t files");
        assertTrue(Files.exists(flash.resolve("old.bin")));
        assertFailed(upgrade("n", "cut.tar"), "on tar /x files");
        // the switch goes away after the deletes, before the tar /x
        Path last = Files.writeString(flash.resolve("html/b.html"), "b");
        new Thread(() -> {
            try
            {
                // Polls until the stub deletes b.html, the last name in fileList, then closes the
                // server so that the tar /x request finds no switch.
                while (Files.exists(last))
                    Thread.sleep(50);
                stub.socket.close();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }).start();
        assertFailed(upgrade("n", "new.tar"), "on tar /x files");
        // The socket is still closed, so this run fails as early as the delete step.
        assertFailed(upgrade("t", "new.tar"), "on deleting files");
    }

    /** Upgrades with new.tar: DONE, the listed files deleted and the tar's files on flash. */
    private void assertUpgraded(String tarT) throws Exception
    {
        Upgrade upgrade = upgrade(tarT, "new.tar");
        // Equal values mean processing had reached DONE by the time init returned.
        assertEquals(field(upgrade, "DONE"), field(upgrade, "processing"));
        assertFalse(Files.exists(flash.resolve("html/a.html")) || Files.exists(flash.resolve("html/b.html")));
        assertEquals("new page", Files.readString(flash.resolve("html/index.html")));
    }

    private void assertFailed(Upgrade upgrade, String msg) throws Exception
    {
        assertEquals(field(upgrade, "FAILED"), field(upgrade, "processing"));
        assertEquals(msg, field(upgrade, "msg"));
    }

    private Upgrade upgrade(String tarT, String tarImg) throws Exception
    {
        Upgrade upgrade = new Upgrade();
        upgrade.setStub(new AppletViewer("http://127.0.0.1:" + stub.socket.getLocalPort() + "/",
                "fileList=a.html, b.html", "ipAddr=127.0.0.1", "tarT=" + tarT, "tarImg=" + tarImg, "image=old.bin"));
        upgrade.init();
        return upgrade;
    }

    private static Object field(Upgrade upgrade, String name) throws Exception
    {
        Field field = Upgrade.class.getDeclaredField(name);
        // setAccessible lets private fields such as msg be read.
        field.setAccessible(true);
        return field.get(upgrade);
    }

    /** A tar holding ia2.bin, then html/index.html. */
    private static byte[] tar() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes))
        {
            for (String[] file : new String[][] {{"ia2.bin", "new image"}, {"html/index.html", "new page"}})
            {
                TarArchiveEntry entry = new TarArchiveEntry(file[0]);
                // length() equals the byte count only because the contents are ASCII.
                entry.setSize(file[1].length());
                out.putArchiveEntry(entry);
                out.write(file[1].getBytes());
                out.closeArchiveEntry();
            }
        }
        // Read after the try, so that closing has already written the tar's end-of-archive blocks.
        return bytes.toByteArray();
    }
}
