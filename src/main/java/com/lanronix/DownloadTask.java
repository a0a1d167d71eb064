/*
 * Downloads one URL with HTTP GET on a background thread into a file in the platform spool
 * directory, while reporting connection, progress and log messages to a Logger. download() runs
 * inside doInBackground and stores the response length in totalLength, which reportProgress and
 * onProgressUpdate read later. Messages travel through publishProgress as arrays that
 * onProgressUpdate decodes into progress updates and resource-formatted log lines. The result is
 * the written File, the caught Throwable, or null when the listener's isEnabled() turns true, and
 * onPostExecute passes it to the listener.
 */
package com.lanronix;

import android.os.AsyncTask;

import com.lanronix.compat.PlatformCompat;
import com.lanronix.guiclient.R;
import com.lanronix.protocol.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

public class DownloadTask extends AsyncTask {
    private static NumberFormat numberFormat;
    static
    {
    	numberFormat = NumberFormat.getNumberInstance();
    	numberFormat.setMinimumFractionDigits(0);
    	numberFormat.setMaximumFractionDigits(1);
    }
    
	private Logger listener;
	private int totalLength;
	private String fileName = null;
	
	public DownloadTask(Logger listener)
	{
		if (listener == null) throw new NullPointerException();
		this.listener = listener;
		totalLength = -1;
	}

	private void reportProgress(int progress)
	{
		// With a known total, the unit is chosen from the total, so the current count and the
		// total share one unit; otherwise the current count picks it. Example: a total of
		// 3,000,000 exceeds 0x100000 (1,048,576), so megabytes are used and 524,288 bytes formats
		// as "0.5".
		int len = (totalLength > 0)? totalLength:progress;
		
		int unitStringId;
		double unit;
		
		// The comparisons are strict, so exactly 1024 bytes is still shown in bytes.
		if (len>0x40000000)
		{
			// gbytes
			unit = 0x40000000;
	    	unitStringId = R.string.label_unit_gbyte;
		}
		else if (len>0x100000)
		{
			// mbytes
			unit = 0x100000;
	    	unitStringId = R.string.label_unit_mbyte;		
		}
		else if (len>0x400)
		{
			// kbytes
			unit = 0x400;
	    	unitStringId = R.string.label_unit_kbyte;		
		}
		else
		{
			// bytes
			unit = 1;
	    	unitStringId = R.string.label_unit_byte;		
		}
		
		String progressVal = numberFormat.format(progress/unit);
		if (totalLength>0)
		{
			String totalKb = numberFormat.format(totalLength/unit);
			publishProgress(progress, R.string.msg_progress_downloading_with_total, fileName, progressVal, totalKb, unitStringId);
		}
		else
		{
			publishProgress(progress, R.string.msg_progress_downloading_indeterminate, fileName, progressVal, unitStringId);
		}
	}	
		
	private static boolean isInside(File dir, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links, and the trailing separator stops a
		// sibling such as "spool2" from matching the base "spool"; a null dir is treated as the
		// current directory.
		String base = ((dir != null) ? dir : new File("")).getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	protected Object download(String... urls)
	{
	    Object result = null;
	    File outFile = null;
	    InputStream in = null;
	    FileOutputStream out = null;
	    
	    try
	    {
	    	// The second argument is an optional file name; without it the file is saved as
	    	// print.pdf.
	    	if (urls.length>=2) fileName = urls[1];
	    	URL url = new URL(urls[0]);
	    	publishProgress(null, R.string.msg_connect_connecting_with, url.getHost());
	
	    	// isEnabled() is polled before each slow step, and a true value ends the download with
	    	// a null result.
	    	if (listener.isEnabled()) return result;
	    	
	        HttpURLConnection c = (HttpURLConnection) url.openConnection();
	        c.setRequestMethod("GET");
	        c.connect();
	        publishProgress(null, R.string.msg_progress_connected_with, url.getHost());
	
	        // getContentLength returns -1 when the length is unknown, and that value selects the
	        // indeterminate progress message.
	        totalLength = c.getContentLength();
	        reportProgress(0);
	
	        in = c.getInputStream();
	        if (listener.isEnabled()) return result;
	        
	        byte[] buffer = new byte[0x400];
	        int totalCount = 0;
	        
	        File spoolDir = PlatformCompat.getInstance().getSpoolDirectory();
	        File target = new File(spoolDir,(fileName!=null)?fileName:"print.pdf"); 
	        // Rejects names such as "../x" that would resolve outside the spool directory.
	        if (!isInside(spoolDir, target)) throw new IOException("Invalid file name: " + fileName);
	        outFile = target;
	        out = new FileOutputStream(outFile);

	        while (!listener.isEnabled())
	        {
   	            int lineCount = in.read(buffer);
   	            // read returns -1 at end of stream; a zero count also ends the loop.
   	            if (lineCount<=0 || listener.isEnabled()) break;
	            
		        out.write(buffer,0,lineCount);
		        totalCount += lineCount;
		        reportProgress(totalCount);
	        }
	    }
	    catch (Throwable t)
	    {
	    	// On any failure the partly written file is deleted and the Throwable becomes the
	    	// result.
	    	if (outFile!=null)
	    	{
	    		outFile.delete();
	    		outFile = null;
	    	}
	        result = t;
	    }
        finally
        {
		    if (in!=null) try { in.close(); } catch (IOException e) {}
		    if (out!=null) try { out.close(); } catch (IOException e) {}
		    // a cancelled download leaves no partial file behind
		    if (outFile!=null && listener.isEnabled())
		    {
		    	outFile.delete();
		    	outFile = null;
		    }
        }
	    
	    if (outFile!=null) result = outFile;
	    return result;
	}
	
	@Override
	protected Object doInBackground(Object[] objs) {
		return download((String[])objs); 
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	
		listener.flush();
		if (result instanceof File)
		{
			listener.logFile((File)result);
		}
		else if (result instanceof Throwable)
		{
			listener.logError((Throwable)result);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		totalLength = -1;
		listener.log();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		
		if (values.length<1) return;
		if (values[0]instanceof Integer)
		{
			// The level is the content length and can be -1 when the server gives none.
			listener.setLevel(totalLength);
			listener.setProgress((Integer)(values[0]));
		}
		
		if (values.length==1) return;
		
		if (values[1] instanceof String)
		{
			listener.logText((String)(values[1]));
		}

		if (values[1] instanceof Integer)
		{
			// Two values log the message id alone, three pass a single format argument, and more
			// are copied into an argument array.
			switch (values.length)
			{
			    case 2: {
			    	listener.logId((Integer)(values[1]));
			    	break;
			    }	
				    
			    case 3:
				    listener.logFormatted((Integer)(values[1]),values[2]);
			    	break;    
			    	
			    default: {
			    	Object[] a = new Object[values.length-2];
			    	System.arraycopy(values,2,a,0,a.length);
			    	listener.logFormatted((Integer)(values[1]), a);
		    	}
				
			}
		}
			
	}

}
