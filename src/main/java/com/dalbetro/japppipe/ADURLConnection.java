/*
 * Runs one blocking HTTP request for a native caller and reports the outcome through native
 * callbacks, each given the handle stored by setDeputy. startRequest parses the URL, signals that
 * loading started, opens the connection, optionally posts a UTF-8 text body, reads the whole
 * response into memory, disconnects, and then calls either the fail or the finish callback.
 * Failures are sent as the ordinal of the error enum. The static _activityRunning flag is checked
 * at several points, and when it is false the method stops without any further callback, even
 * after start was signalled.
 */
package com.dalbetro.japppipe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ADURLConnection {

	/**
	 * Handle passed unchanged as the first argument of every native callback; it stays 0 until
	 * setDeputy is called.
	 */
	long _connectionDeputy = 0;
	
	public void setDeputy(long deputy)
	{
		_connectionDeputy = deputy;
	}

	
	/**
	 * Native code receives these as ordinals (None 0, Generic 1, ConnectionUnavailable 2), so
	 * reordering the constants changes the values it sees.
	 */
	public enum ADURLConnectionErrorType { ADURLConnectionError_None, ADURLConnectionError_Generic, ADURLConnectionError_ConnectionUnavailable };
	

	/**
	 * Shared by every instance; startRequest checks it before starting, after sending the body and
	 * after disconnecting.
	 */
	public static boolean _activityRunning = false;
	
	public native void nativeConnectionDidFail(long connectionDeputy, int errorType);
	public native void nativeConnectionDidStartLoading(long connectionDeputy);
	/**
	 * dataLength is always passed as body.size(), the same length as data.
	 */
	public native void nativeConnectionDidFinishLoading(long connectionDeputy, int statusCode, byte[] data, int dataLength);
	
	/**
	 * Blocks the calling thread until the exchange ends or a 90-second connect or read timeout
	 * expires; a null bodyString means no request body is written.
	 */
	public void startRequest(String urlString, String bodyString)
	{
		if (!_activityRunning)
			return;
		
		URL url;
		
		ADURLConnectionErrorType error = ADURLConnectionErrorType.ADURLConnectionError_None;
		
		try
		{
			url = new URL(urlString);
		} catch (MalformedURLException e)
		{
			ADLog.w(this, "asapppipe", "Malformed URL: " + urlString);
			error = ADURLConnectionErrorType.ADURLConnectionError_Generic;
			// Reported before nativeConnectionDidStartLoading, so native code can get a failure
			// with no start.
			nativeConnectionDidFail(_connectionDeputy, error.ordinal());
			return;
		}
		

		// Returning here sends no callback at all.
		if (!_activityRunning)
		{
			return;
		}
		
		nativeConnectionDidStartLoading(_connectionDeputy);
		
		int responseCode = HttpURLConnection.HTTP_OK;
		ByteArrayOutputStream body = null;
		
		HttpURLConnection connection = null;

		byte[] buffer = new byte[1024];
		
		try
		{
			try
			{
				ADLog.i(this,  "asapppipe", "opening connection...");
				connection = (HttpURLConnection) url.openConnection();
				ADLog.i(this,  "asapppipe", "...connection opened!");
				connection.setUseCaches(false);
				// Asks the server not to compress or keep the link open, so the bytes read are the
				// plain body.
				connection.setRequestProperty("connection", "close");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setDoInput(true);
				// 90000 ms is 90 seconds, applied separately to connecting and to each read.
				connection.setConnectTimeout(90000);
				connection.setReadTimeout(90000);
				ADLog.i(this,  "asapppipe", "connection input mode set!");
				
			} 
			catch (IOException e)
			{
				ADLog.w(this, "asapppipe", "Unable to open connection to URL: " + url);
				error = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
				throw e;
			}
			
			if (bodyString != null)
			{
				OutputStream os = null;
			
				
				try
				{
					// Length is counted in UTF-8 bytes, not characters: "é" is one character but
					// gives content-length 2.
					byte[] bodyBytes = bodyString.getBytes("UTF-8");
					connection.setDoOutput(true);
					connection.setRequestProperty("content-type", "text/plain; charset=\"utf-8\"");
					connection.setRequestProperty("content-length", "" + bodyBytes.length);
					// Fixed-length streaming expects exactly bodyBytes.length bytes to be written
					// to the output stream.
					connection.setFixedLengthStreamingMode(bodyBytes.length);
					ADLog.i(this,  "asapppipe", "..going to write!");
					os = new BufferedOutputStream(connection.getOutputStream());
					os.write(bodyBytes);
					os.flush();
					ADLog.i(this,  "asapppipe", "Connection output mode and content set!");
				} 
				catch (UnsupportedEncodingException e)
				{
					ADLog.i(this,  "asapppipe", "Unable encode UTF8 string for body:\"" + bodyString + "\"");
					error = ADURLConnectionErrorType.ADURLConnectionError_Generic;
					throw e;
				} 
				catch (ProtocolException e)
				{
					ADLog.i(this,  "asapppipe", "Unable to post request body:\"" + bodyString + "\" to URL: " + url + " due to Protocol Exception");
					error = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
					throw e;
				} 
				catch (IOException e)
				{
					ADLog.i(this,  "asapppipe", "Unable to post request body:\"" + bodyString + "\" to URL: " + url + " due to IOException");
					error = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
					throw e;
				}
				finally
				{
					// Runs even when a catch above rethrows, so the stream is closed on every
					// path.
					if (os != null)
					{
						os.close();
					}
				}
			}
			
			
			// Returning here after start was signalled skips both the fail and finish callbacks;
			// the finally below still disconnects.
			if (!_activityRunning)
				return;

		
			if (error == ADURLConnectionErrorType.ADURLConnectionError_None)
			{	
				try
				{
					connection.connect();
				} catch (IOException e)
				{
					ADLog.i(this,  "asapppipe", "Unable to connect to URL: " + url);
					error = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
					throw e;
				}
				
				InputStream is = null;
				
				// HttpURLConnection throws from getInputStream for error statuses such as 404, so
				// those are reported as Generic failures rather than finished loads.
				try
				{
					ADLog.i(this,  "asapppipe", "trying getting input stream from connection...");
					is = new BufferedInputStream(connection.getInputStream());
					ADLog.i(this,  "asapppipe", "...input stream got!");
				} catch (IOException e)
				{
					ADLog.i(this,  "asapppipe", "Unable to open response stream from URL: " + url);
					error = ADURLConnectionErrorType.ADURLConnectionError_Generic;
					throw e;
				}
				
				
				if (ADMainActivity.AD_DEBUG)
				{
					//Log all the header fields.
					Map<String, List<String>> headerFields = connection.getHeaderFields();
					Set<String> hdrKeys = headerFields.keySet();
					for(String k: hdrKeys)
					{	
						List<String> list = headerFields.get(k);
						ADLog.i(this,  "asapppipe", "Field: "+k +" val: ");
						
						for(String v: list)
						{
							ADLog.i(this,  "asapppipe", ""+v);
						}
					}
				}
				
				
				
				
				// Read after the input stream opened, so only statuses that produced a readable
				// body reach the finish callback.
				responseCode = connection.getResponseCode();
							
				body = new ByteArrayOutputStream();
				
				ADLog.i(this,  "asapppipe", "reading from input stream...");
				try 
				{
					int nRead;
					// Each read fills at most 1024 bytes; a 2500-byte body could arrive as 1024,
					// 1024 and 452 bytes before -1 ends the loop.
					while ((nRead = is.read(buffer)) != -1)
					{
						body.write(buffer, 0, nRead);
					}
				} catch (IOException e1)
				{
					ADLog.i(this, "asapppipe", "Error while reading response from  URL: " + url);
					error = ADURLConnectionErrorType.ADURLConnectionError_Generic;
					throw e1;
				} 
				finally
				{
					is.close();
				}					
				
				if (ADMainActivity.AD_DEBUG)
					ADLog.i(this,  "asapppipe", "...input stream read with " + body.size() + " bytes!");
			}
			
		} 
		catch (Exception e)
		{
			// failures are reported through the callback below; one that no step above typed is Generic
			ADLog.w(this, "asapppipe", "Request to URL: " + url + " failed: " + e);
			// Keeps the type chosen by the step that failed; only an untyped exception becomes
			// Generic.
			if (error == ADURLConnectionErrorType.ADURLConnectionError_None)
				error = ADURLConnectionErrorType.ADURLConnectionError_Generic;
		}
		finally 
		{
			ADLog.i(this,  "asapppipe", "disconnecting...");
			
			// connection is still null when openConnection itself threw.
			if (connection != null)
				connection.disconnect();
		}
		
		// Checked after disconnecting, so the connection is released even when no result is
		// reported.
		if (!_activityRunning)
		{
			ADLog.i(this,  "asapppipe", "Returning because actvity has been terminated!");

			return;
		}
		
		
		// report the result back to the native side
		if (error != ADURLConnectionErrorType.ADURLConnectionError_None || body == null)
			nativeConnectionDidFail(_connectionDeputy, error.ordinal());
		else
			nativeConnectionDidFinishLoading(_connectionDeputy, responseCode, body.toByteArray(), body.size());


	}
	
}
