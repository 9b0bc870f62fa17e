/*
 * Fetches a URL on a new background thread and hands the whole response body, or null, to the
 * native onFileDownloadFinished under the caller's id. A non-empty request array is sent as a POST
 * body with an octet-stream content type; otherwise the request stays a GET. Each call starts its
 * own thread, and the result is delivered on that thread.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpGet
{
    private void _log(String log) {
		if(mIsDebugMode) {
			Log.i("xgame", "HttpGet - " + log);
		}
    }
    
    private static HttpGet _instance;
    private boolean mIsDebugMode = true;

    public static HttpGet getInstance() {
		if (_instance == null) {
			_instance = new HttpGet();
		}
		return _instance;
    }

    /**
     * A negative id is only logged and never reaches native code.
     */
    private void onFileDownloadedCb(int id, byte[] data) {
		_log("onFileDownloadedCb id= " + id + "  size= " + ( data == null ? 0 : data.length ) );
		if(id>=0) onFileDownloadFinished(id, data);
	} 


	public void download(final int _id, final String _link, final byte[] _reqdata) {
		_log("id = " + _id + " link = " + _link);

		// A null link reports null at once, on the caller's thread.
		if (_link == null) { onFileDownloadedCb(_id, null); return; }

		new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				HttpURLConnection conn = null;
				InputStream is = null;
				ByteArrayOutputStream output = null;

				try {
					url = new URL(_link);
					conn = (HttpURLConnection) url.openConnection();
					// The body is written before getResponseCode, which is the call that sends the
					// request and reads the reply.
					if(_reqdata.length>0)
					{
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/octet-stream");
						conn.setDoOutput(true);
						OutputStream outstr = conn.getOutputStream();
						if(outstr!=null)
							outstr.write(_reqdata);
					}
					// The length is -1 when the server sends none; it is only logged and never
					// used to size the buffer.
					int filesize = conn.getContentLength();
					int status = conn.getResponseCode();

					_log( "status:"+status );

					_log( "content type:"+conn.getContentType() );

					// log the reported content length
					if (filesize < 0) {
						_log("Could not get the size");
					} else {
						_log( "size: " + filesize);
					}

					is = conn.getInputStream();

					_log("url open succeeded");

                    int len;

					output = new ByteArrayOutputStream();
					// The body is read in 1024-byte chunks that the output stream collects until
					// end of stream.
					byte[] buffer = new byte[1024];
					while ((len = is.read(buffer, 0, 1024)) != -1) { 
						output.write(buffer, 0, len);
					}

				} catch (MalformedURLException ex) {
					_log( "MalformedURLException ex - " + ex.toString());
				} catch (SecurityException ex) {
					_log( "java.lang.SecurityException ex - " + ex.toString());
				}
				catch (IOException ex) {
					_log( "IOException ex2 - " + ex.toString());
					output = null; // a body cut short is no download
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ex) {
							_log( "IOException ex3 - " + ex.toString());
						}
					}
					// output is kept only when the whole body was read; a failure mid-body drops it,
					// and null is delivered below.
					if(output!=null) {
						try {
							// A complete body is delivered from inside finally.
							onFileDownloadedCb(_id, output.toByteArray());
							output.close();
						} catch (IOException ex) {
							_log( "IOException ex4 - " + ex.toString());
						}
					}
				}
				// This is reached for a malformed URL, an I/O failure or an error status; for
				// example, a 404 makes getInputStream throw an IOException, so null is delivered.
				if (output == null) onFileDownloadedCb(_id, null); //no proper response received
			}
		}).start();
	}

	public native void onFileDownloadFinished(int id, byte[] datafile);
}
