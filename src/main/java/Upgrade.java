import java.applet.Applet;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Upgrade extends Applet
{
    private String deleteURL = new String("exec//delete/flash:html%5c/");
    private String mSwitchURL;
	private Vector mFileList = new Vector (10);
    private String noFilePromptURL = new String("/configure//no/file/prompt");
    private String tarURL = new String("exec//tar/%5c/x/tftp:%5c/%5c/");
									 //exec//tar/%5c/x/tftp:%5c/%5c/172.20.10.11%5c/ia2.05.045.031.tar/flash:/CR
    private String tarTURL = new String("exec//tar/%5c/t/tftp:%5c/%5c/");
									   //exec//tar/%5c/t/tftp:%5c/%5c/172.20.10.11%5c/ia2.05.045.031.tar/CR    
   	private String renURL = new String("exec//ren/flash:");  
   									  //exec//ren/flash:ia2.05.045.031.bin/flash:htm-demo/CR
    private String bootURL = new String("/configure//boot/system/flash:");
   									  //configure//boot/system/flash:ia2.05.045.031.bin/CR
    private int fontSize = 40;
    private String tarName = new String ("");
	/**
	 * The text "null" means no detail; paint then shows the plain failure line.
	 */
	private String msg = new String("null");
	/**
	 * Holds WAIT, DONE or FAILED and picks the line paint draws.
	 */
	private int processing;
    final private int WAIT = 1;
    final private int DONE = 2;
    final private int FAILED = 3;
	
    public Upgrade() 
	{
		
	}	

	/**
	 * Any failed request aborts the rest with processing set to FAILED; files deleted before that
	 * stay deleted.
	 */
	public boolean deleteFiles(String fileList)
    {
    //get a list of files to delete
	StringTokenizer fileTokens = new StringTokenizer(fileList, ",");
	Vector fileNames = new Vector();
	while (fileTokens.hasMoreTokens())
	 	fileNames.addElement(fileTokens.nextToken().trim());

	/*get codebase address
	 *no error correction if all files can't be deleted
	 *if any file deletion fails then return false
	*/
    mSwitchURL = getCodeBase().toString();			
	// Sent once before any delete, and a failure here stops the deletes from running.
	String noFilePrompt = mSwitchURL + noFilePromptURL;
	try 
	{
		System.out.println("noFilePrompt:"+noFilePrompt);
		URL url = new URL(noFilePrompt);	
		InputStream is = url.openStream();
		is.close();
		Thread.sleep(200);
	}
	catch (Exception me)
    {
		System.out.println(noFilePrompt+"URL exception: " + me.getMessage());
		processing = FAILED;
		return false;
	}
	for (Enumeration e = fileNames.elements(); e.hasMoreElements() ;)
	{
	    String fileName = (String)e.nextElement();
	    String fileURL = mSwitchURL + deleteURL + fileName + "/CR";
	    System.out.println("Delete:"+fileURL);
		try 
		{
	      URL url = new URL(fileURL);	
	      InputStream is = url.openStream();
	      is.close();
	      // Waits 750 ms between deletes and 5 s after the last one before reporting success.
	      Thread.sleep(750);
	    }
	    catch (Exception me) 
	    {
		  System.out.println("Exception during HTTP delete request"+ me.getMessage());
			processing = FAILED;
		  return false;
	    }
	}
	try 
	{
		Thread.sleep(5000);
	}
	catch (Exception me)
    {
		System.out.println("Thread.sleep(5000)"+me.getMessage());
		processing = FAILED;
		return false;
		}

		return true;
	}

	/**
	 * Extracts the tar onto flash; success means the request went through and the response holds
	 * neither "%Error" nor "Premature end of tar file".
	 */
	public boolean tarFiles(String ipAddr, String tarImg)
    {
		try 
		{
			Thread.sleep(750);
		}
		catch (Exception me) 
		{
			System.out.println("Thread.sleep() before tar files"+ me.getMessage());
			processing = FAILED;
			return false;
		}
		mSwitchURL = getCodeBase().toString();
		//Get a response from tarting files
	    String tarFileURL = mSwitchURL + tarURL + ipAddr + "%5c/" + tarImg + "/flash:/CR";
		System.out.println("tarFiles:" + tarFileURL);
	  	String tarInfo = getHttpResponse(tarFileURL, "n");
		//Check for errors
	  	if(processing == FAILED)
			return false;
	  	if((tarInfo.indexOf("%Error")==-1) && (tarInfo.indexOf("Premature end of tar file")==-1))
	  	{
			System.out.println("Processing done");
			processing = DONE;
			return true;
	  	}
	  	else
	  	{
				// check response and scan for error - then substring
			msg = errorText(tarInfo);		
		  	processing = FAILED;
		    return false;
	    }
	}

	/**
	 * Lists the tar, then renames image to the .bin name found in the listing and makes that name
	 * the boot image; rename comes first because the boot line names the renamed file.
	 */
	public boolean tarTFiles(String ipAddr, String tarImg, String image)
    {

			
    	mSwitchURL = getCodeBase().toString();			
		
		//Get a response from tarts
		String tarTFileURL = mSwitchURL + tarTURL + ipAddr + "%5c/" + tarImg + "/CR";
		System.out.println("tartFiles:" + tarTFileURL);
		String tarInfo = getHttpResponse(tarTFileURL, "t");
		//Check for errors
	  	if(processing == FAILED)
			return false;
		
		//rename the image to the .bin name found in the tar listing
		if (!tarName.equals(""))
		{
			System.out.println("tarName:"+tarName);
			String renFile = mSwitchURL + renURL + image + "/flash:" + tarName + "/CR";
			try {
				System.out.println("ren:"+renFile);
				URL url = new URL(renFile);	
				InputStream is = url.openStream();
				is.close();
				Thread.sleep(200);
			}
			catch (Exception me)
			{
				System.out.println(renFile+"URL exception: " + me.getMessage());
				processing = FAILED;
				return false;
			}
		
			String setBootMedia = mSwitchURL + bootURL + tarName + "/CR";
			try {
				System.out.println("boot:"+setBootMedia);
				URL url = new URL(setBootMedia);	
				InputStream is = url.openStream();
				is.close();
				Thread.sleep(200);
			}
			catch (Exception me)
			{
				System.out.println(setBootMedia+"URL exception: " + me.getMessage());
				processing = FAILED;
				return false;
			}
		}

		return true;
     }

	public void init()
    {
	 	processing = WAIT;
		repaint();

    	//get files to be deleted from applet.html
	  	String fileList = getParameter("fileList");
		try
		{Thread.sleep(200);}
	  	catch (Exception me) 
	  	{
			System.out.println("Thread.sleep() after repaint"+me.getMessage());
			processing = FAILED;
		}

		//First check for failure
			if (processing != FAILED)
			{

			//Make Switch perform the tasks
			if (!deleteFiles(fileList))
    		{
					msg = "on deleting files";
    		}
    		else { 
	  			// get the files to tar from applet.html
				String ipAddr = getParameter("ipAddr");
    			String tarT = getParameter("tarT");
				String tarImg = getParameter("tarImg");
				String image = getParameter("image");

	  			//If tar /t command is specified then tar /t will work
	  			if ("t".equals(tarT))
	  			{
					if (!tarTFiles(ipAddr, tarImg, image))
	  				msg = "on tar /t files";
					else
					if (! tarFiles(ipAddr, tarImg))
	  					msg = "on tar /x files";
	  			}
				else
				if (! tarFiles(ipAddr, tarImg))
	  				msg = "on tar /x files";

			}
			}
			repaint();
	   }

	public void start()
	{
		repaint();
	}

	public void paint (Graphics g)
	{
		System.out.println("paint"+processing);
		switch (processing)
		{
			case WAIT:
			g.drawString("Upgrade in progress, please wait...", 5, 15);
			break;	
			case DONE:
			g.drawString("Upgrade process is successfully completed. Please click the close button", 5, 15);
			break;
			case FAILED:
			if (msg.equals("null"))
		      g.drawString("Upgrade process failed.", 5, 15);
				else
				{
		      g.drawString("Upgrade process failed "+msg, 5, 15);
				}
			break;
		}
	}


   /**
     * FUNCTION: deleteFiles(Vector fileList)
     * PURPOSE:  delete files from flash specified in a Vector of Strings
    */
    public void deleteFiles(Vector fileList) 
	{
    	String noFilePrompt = mSwitchURL + noFilePromptURL;
    	try 
    	{
			new URL(noFilePrompt).openStream().close();
		}
    	catch (IOException me)
		{
			System.out.println("URL exception: " + noFilePrompt);
		}
    	for (int i=0; i<fileList.size();i++) 
    	{	
			String fileURL = mSwitchURL + deleteURL + fileList.elementAt(i);
			System.out.println("About to delete "+fileURL);
    		try 
			{
	  			URL url = new URL(fileURL);	
	  			url.openStream().close();
			}
			catch (Exception me) 
			{
	  			System.out.println("Exception: " + me.getMessage());
			}
    	}
	}

	public void deleteFiles()
	{
		deleteFiles(mFileList);
	}

/*
 * FUNCTION: getHttpResponse()
 * Purpose: Takes a URL, sends an http request and stores response
 * to be checked for errors.
*/
private String getHttpResponse(String address, String tarT)
{
    int n;
    int totalBytes = 0;
    int timeOut = 0;
    String response = "", newresponse = "";
	URL       url = null;

	
	System.out.println("getHttpResponse");
    //	Open a Url
    try {
	    url = new URL(address);
    }
    catch (MalformedURLException me)
    {
      System.out.println("URL exception: " + address);
	  return "?";
    }


    // Try to get the response
    try 
    {
			InputStream is = url.openStream();
      
      //Analyze what Switch returned
		  do
		  {
				//wait a moment for the http responses to come
				try
				{
				  Thread.sleep(200);
				}
				catch (InterruptedException ie)
				{}
		
				// Reads only what is already buffered, so one response arrives as several chunks
				// that are joined into response.
				n = is.available();
				totalBytes += n;
			
				//timeout variable - checked in case of NO http response for 10mins
				if(n == 0)
					timeOut++;
				else
				{
					//reset timer vriable
					timeOut = 0;
					byte[] b = new byte[n];
					is.read(b);
					newresponse = new String(b);
					response += newresponse;
					/* In the response examine if error is present anywhere
				 	*/
					if (tarT.equals("t"))
					if (newresponse.indexOf(".bin") != -1)
					{
				  		if((response.indexOf("%Error")!=-1) || (response.indexOf("Premature end of tar file")!=-1))
				  		{
							msg = errorText(response);
			  				processing = FAILED;
			  				is.close();
			  				return response;
						}
						System.out.println("newresponse:"+newresponse);
						// The first ")"-separated piece of this chunk that contains ".bin" sets
						// tarName, the word that ends with ".bin"; for example "\nia2.bin (9 bytes"
						// gives "ia2.bin".
						StringTokenizer lineTokens = new StringTokenizer(newresponse, ")");
						while (lineTokens.hasMoreTokens())
						{
				  		String image = lineTokens.nextToken();
				  		if (image.indexOf(".bin") != -1)
				  		{
				  		tarName = image.substring(0, image.indexOf(".bin")+4).replaceAll("(?s).*\\s", "");
				  		break;
				  		}
						}
					}
					System.out.println(newresponse);
				}
			}	while ((newresponse.indexOf("/HTML") == -1) && (newresponse.indexOf("%Error") == -1) && (timeOut < 3000) );
		is.close();
    }
    catch (IOException ae)
		{
			System.out.println("IO exception during HTTP request");
			processing = FAILED;
			return "";
		}
	return (response);
}

	/**
	 * The error text of a response: from "%Error", or else from "Premature end of tar file", up to
	 * the next "<" or the end.
	 */
	private String errorText(String response)
	{
		int start = response.indexOf("%Error") != -1 ? response.indexOf("%Error") : response.indexOf("Premature end of tar file");
		int end = response.indexOf("<", start);
		return response.substring(start, end != -1 ? end : response.length());
	}
}
