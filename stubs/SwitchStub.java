/*
 * Stand-in for the switch, a device that is not rebuilt here: its HTTP command interface and its
 * flash, for the commands Upgrade sends. A folder is the flash and another holds the TFTP
 * server's files; no network transfer is made. Binds 127.0.0.1 only.
 * Usage: java SwitchStub <port> <flash folder> <tftp folder>
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class SwitchStub implements Runnable
{
    final ServerSocket socket;
    private final Path flash, tftp;
    /** The configure commands received, in order. */
    final List<String> config = Collections.synchronizedList(new ArrayList<>());

    SwitchStub(int port, Path flash, Path tftp) throws IOException
    {
        this.flash = flash;
        this.tftp = tftp;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException
    {
        new SwitchStub(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2])).run();
    }

    /** Answers one request a connection until the socket is closed. */
    public void run()
    {
        while (!socket.isClosed())
        {
            try (Socket s = socket.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
                    ;
                String body = (request.length > 1 ? command(request[1]) : "") + "</HTML>\n";
                s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n"
                        + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(ISO_8859_1));
            }
            catch (IOException e)
            {
                if (!socket.isClosed())
                    System.out.println("switch: " + e);
            }
        }
    }

    /**
     * Runs one command given as a raw request target: words split at "/", "%5c/" is a "/" inside a
     * word, empty words are skipped, "CR" ends it, and the first word is the mode.
     */
    String command(String target)
    {
        List<String> words = new ArrayList<>();
        for (String word : target.replace("%5c/", "\0").split("/"))
        {
            if (word.equals("CR"))
                break;
            if (!word.isEmpty())
                words.add(word.replace('\0', '/'));
        }
        if (words.isEmpty())
            return "%Error no command\n";
        String mode = words.remove(0), line = String.join(" ", words);
        System.out.println(mode + ": " + line);
        try
        {
            if (mode.equals("configure"))
            {
                config.add(line);
                return "";
            }
            if (mode.equals("exec"))
                switch (words.get(0))
                {
                    case "delete":
                        Files.delete(file(words.get(1)));
                        return "";
                    case "ren":
                        Files.move(file(words.get(1)), file(words.get(2)));
                        return "";
                    case "tar":
                        return tar(words.get(1).equals("/x"), words.get(2));
                }
        }
        catch (NoSuchFileException e)
        {
            return "%Error " + line + " (No such file or directory)\n";
        }
        catch (IOException | RuntimeException e)
        {
            return "%Error " + line + " (" + e.getMessage() + ")\n";
        }
        return "%Error Invalid input: " + mode + " " + line + "\n";
    }

    /** Lists the tar's entries, extracting each onto flash when extract is set. */
    private String tar(boolean extract, String name) throws IOException
    {
        StringBuilder out = new StringBuilder();
        try (TarArchiveInputStream in = new TarArchiveInputStream(Files.newInputStream(file(name))))
        {
            try
            {
                for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                {
                    if (extract && !entry.isDirectory())
                    {
                        Path target = flash.resolve(entry.getName());
                        Files.createDirectories(target.getParent());
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    out.append(entry.getName() + " (" + entry.getSize() + " bytes)\n");
                }
            }
            catch (IOException e)
            {
                out.append("Premature end of tar file\n");
            }
        }
        return out.toString();
    }

    /** flash:<path> is that path on flash; tftp://<host>/<file> is that file on the TFTP server. */
    private Path file(String name)
    {
        if (name.startsWith("flash:"))
            return flash.resolve(name.substring("flash:".length()));
        if (name.startsWith("tftp://"))
            return tftp.resolve(name.substring(name.indexOf('/', "tftp://".length()) + 1));
        throw new IllegalArgumentException("bad file name " + name);
    }
}
