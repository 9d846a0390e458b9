/*
 * Sends a SOAP XML request by HTTP POST to the service URL and returns the raw response body to a
 * listener. A single DefaultHttpClient is built on the first request, with timeouts, credentials
 * and a thread-safe connection manager. It is reused, along with its cookies, until dispose drops
 * it. executeSOAPRequest runs synchronously on the calling thread and calls the listener exactly
 * once, passing either the whole body with a null error or a null body with an error code.
 */
package com.tellalix.chipdnamobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class SOAPServiceConnectionHandler {
	private static final boolean LOG_SOAP_MESSAGES = false;	
	/**
	 * Both timeouts are in milliseconds: 10 s to connect and 45 s of socket inactivity while
	 * waiting for data.
	 */
	private static final int SOAP_HTTP_TIMEOUT_CONNECTION = 10000;
	private static final int SOAP_HTTP_TIMEOUT_SOCKET = 45000;

	private String serviceURL;
	private String soapUsername;
	private String soapPassword;
	/**
	 * Created lazily by getHttpClient and set back to null by dispose.
	 */
	private DefaultHttpClient httpClient;
	
	SOAPServiceConnectionHandler(String serviceURL, String soapUsername, String soapPassword) {
		this.serviceURL = serviceURL;
		this.soapUsername = soapUsername;
		this.soapPassword = soapPassword;
	}

	/**
	 * Clears the current client's cookies and drops the client; the next request builds a new one
	 * from the stored URL credentials fields.
	 */
	void dispose() {
		if (isHttpClientSet()) {
			httpClient.getCookieStore().clear();
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}		
	}

	boolean isHttpClientSet() {
		return (httpClient != null);
	}

	private DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, SOAP_HTTP_TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParameters, SOAP_HTTP_TIMEOUT_SOCKET);
			final CredentialsProvider credProvider = new BasicCredentialsProvider();
		    // Credentials apply to any host and port, so they are offered whenever the server asks
		    // for authentication.
		    credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
		            new UsernamePasswordCredentials(soapUsername, soapPassword));

		    SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Both schemes are registered so serviceURL may be http or https, on the default ports
			// 80 and 443 unless the URL names another.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
					httpParameters, schemeRegistry);

			httpClient = new DefaultHttpClient(connectionManager,
					httpParameters);
			httpClient.setCredentialsProvider(credProvider);
		}
		return httpClient;
	}
	
	/**
	 * Error mapping: encoding failure gives SOAPError, a protocol exception gives
	 * UnableToSpecifyCommunicationProtocol, an I/O failure while sending gives
	 * UnableToSendRequest, a non-200 status gives UnsuccessfulHttpRequest, and a failure while
	 * reading the body gives UnableToReadResponse.
	 */
	void executeSOAPRequest(String soapRequest, SOAPRequestListener soapListener) {
	      StringEntity se;
	      try {
	        se = new StringEntity(soapRequest,"UTF-8"); 
	      } catch( UnsupportedEncodingException e ) {
	        e.printStackTrace();
	        soapListener.soapRequestComplete(null, 
	                ChipDnaMobileErrorCode.SOAPError);
	        return;
	      }

	      se.setContentType("text/xml");
	      HttpPost httpPost = new HttpPost(this.serviceURL);
	      httpPost.setEntity(se);

	      HttpResponse mResponse;
	      try {
	        mResponse = getHttpClient().execute(httpPost);
	      } catch (ClientProtocolException e) {
	        soapListener.soapRequestComplete(null, 
	                ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
	        return;
	      } catch (IOException e) {
	        soapListener.soapRequestComplete(null, 
	                ChipDnaMobileErrorCode.UnableToSendRequest);
	        return;
	      }

	      StatusLine statusLine = mResponse.getStatusLine();
	      int statusCode = statusLine.getStatusCode();
	      // Only exactly 200 counts as success; any other status, including other 2xx codes, is
	      // reported as an error without reading the body.
	      if(statusCode != 200) {
	        httpPost.abort();
	        soapListener.soapRequestComplete(null, 
	            ChipDnaMobileErrorCode.UnsuccessfulHttpRequest);
	        return;
	      }

	      InputStream is;
	      try {
	        is = mResponse.getEntity().getContent();
	      } catch (IllegalStateException e) {
	        e.printStackTrace();
	        soapListener.soapRequestComplete(null, 
	                ChipDnaMobileErrorCode.SOAPError);
	        return;
	      } catch (IOException e) {
	        soapListener.soapRequestComplete(null, 
	                ChipDnaMobileErrorCode.UnableToSendRequest);
	        return;
	      }
	     
	      StringBuilder sb = new StringBuilder();
	      try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
	        String line;
	        while ((line = reader.readLine()) != null) {
	          // readLine strips line terminators, so a multi-line body is joined with no
	          // separators between the lines.
	          sb.append(line);
	        }
	      } catch (IOException e) {
	        soapListener.soapRequestComplete(null, 
	            ChipDnaMobileErrorCode.UnableToReadResponse);

	        return;
	      } finally {
	        // Runs on both success and read failure; the listener has already been called on the
	        // failure path by the time this runs.
	        try {
	          is.close();
	        } catch (IOException e) {
	          // Errors while closing the input stream are ignored.
	        }
	      }
	      String responseString =  sb.toString();

	      // A null error code signals success to the listener.
	      soapListener.soapRequestComplete(responseString, null); 							
	    }
	
	interface SOAPRequestListener {
		void soapRequestComplete(String soapResponse, ChipDnaMobileErrorCode sdkError);
	}
	
}
