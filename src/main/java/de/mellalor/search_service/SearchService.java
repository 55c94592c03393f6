/*
 * Sends GET and POST requests to a configured server and wraps each outcome in a SearchResult.
 * Each public send method creates a SearchResult holding the caller's user data. It then takes the
 * URL, credentials and headers from the ISearchServiceConfiguration, builds a fresh
 * DefaultHttpClient and passes everything to executeRequest. executeRequest runs the call, unwraps
 * gzip bodies, lets the request parse the stream into an IResult and records a Status. Static
 * helpers build query strings from Parameter lists.
 */
package de.mellalor.search_service;

import android.net.Uri;
import android.util.SparseArray;

import de.mellalor.diagnostics.Logger;
import de.mellalor.utilities.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class SearchService {
	private static final String TAG = SearchService.class.getName();
	
	private ISearchServiceConfiguration _configuration = null;

	public SearchService(final ISearchServiceConfiguration configuration) {
		_configuration = configuration;
	}

	/**
	 * GET: the configuration derives the full URL from the request, and no body is sent.
	 */
	public SearchResult sendRequest(final IReadRequest request, final Object user_data) {
		SearchResult ret = new SearchResult();
		ret.set_user_data(user_data);
	
		// Build URL for request.
		String url = _configuration.get_url_for_request(request);
		Logger.info(TAG, "GET Request: " + url);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		setCredentials(_configuration.get_credentials(), url, httpClient);
	
		HttpGet httpGet =  new HttpGet(url);
		setHeader(_configuration.get_headers_for_request(request), httpGet);
	
		executeRequest(request, ret, httpClient, httpGet);
		
		return ret;
	}
	
	/**
	 * Form POST: the request parameters go into a UTF-8 form-encoded body; an encoding failure
	 * returns UNSUPPORTED_ENCODING before any connection is made.
	 */
	public SearchResult sendRequest(final ICreateRequest request, final Object user_data) {
		SearchResult ret = new SearchResult();
		ret.set_user_data(user_data);
		
		// Build URL for request.
		String url = _configuration.get_url_for_request(request);
		Logger.info(TAG, "POST Request: " + url);
		
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		setCredentials(_configuration.get_credentials(), url, httpClient);
		
		HttpPost httpPost = new HttpPost(url);
		setHeader(_configuration.get_headers_for_request(request), httpPost);
		
		try {
			List<NameValuePair> parameters_list = postParametersList(request.get_parameters());
			httpPost.setEntity(new UrlEncodedFormEntity(parameters_list, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ret.set_status(Status.UNSUPPORTED_ENCODING);
			return ret;
		}
		
		executeRequest(request, ret, httpClient, httpPost);
		
		return ret;
	}

	/**
	 * Raw-body POST: the URL is the base URL plus the request's own URI, not one built by the
	 * configuration. The body is the entity string in the configured charset. A null entity sends
	 * no body, and a charset failure returns UNSUPPORTED_ENCODING before connecting.
	 */
	public SearchResult sendRequestWithEntity(final ICreateRequest request, final Object user_data) {
		SearchResult ret = new SearchResult();
		ret.set_user_data(user_data);
		
		// Build URL for request.
		String url = _configuration.get_base_url() + request.get_uri();
		Logger.info(TAG, "POST Request With Entity: " + url);
		
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		setCredentials(_configuration.get_credentials(), url, httpClient);
		
		HttpPost httpPost =  new HttpPost(url);
		setHeader(_configuration.get_headers_for_request(request), httpPost);
		
		try {
			String entity = request.get_entity();
			if(entity != null) {
				httpPost.setEntity(new StringEntity(entity, Utilities.charset_name_for_encoding(_configuration.get_search_service_to_server_encoding())));	
			}			
		}
		catch (UnsupportedCharsetException e) {
			e.printStackTrace();
			ret.set_status(Status.UNSUPPORTED_ENCODING);
			return ret;
		}
		
		executeRequest(request, ret, httpClient, httpPost);
		
		return ret;
	}

	/**
	 * Logs, then always throws UnsupportedOperationException, so no SearchResult reaches the
	 * caller; the DELETE variant below behaves the same way.
	 */
	public SearchResult sendRequest(IUpdateRequest request, Object user_data) {
		SearchResult ret = new SearchResult();
		ret.set_user_data(user_data);
				
		Logger.info(TAG, "PUT Request: Not Implemented");
		
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public SearchResult sendRequest(IDeleteRequest request, Object user_data) {
		SearchResult ret = new SearchResult();
		ret.set_user_data(user_data);
				
		Logger.info(TAG, "DELETE Request: Not Implemented");
		
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	/**
	 * Numeric codes for outcomes: OK is set only after the body was parsed, and CONNECTION_ERROR
	 * on protocol or I/O failures.
	 */
	public enum Status {
		OK(0),
		UNSUPPORTED_ENCODING(1),
		CONNECTION_ERROR(2);
		
		private int _int_value = 0;
		
		public int get_value() {
			return _int_value;
		}
		
		/**
		 * Returns null for codes that no constant registered; for example, for_value(2) gives
		 * CONNECTION_ERROR and for_value(7) gives null.
		 */
		public static Status for_value(int value) {
			return get_mappings().get(value);
		}
		
		/**
		 * Constants are built during enum initialization, before static field initializers run,
		 * which is why the map is created on first use.
		 */
		Status(int value) {
			_int_value = value;
			get_mappings().put(value, this);
		}
		
		// No initializer: it would run after the constants and wipe the mappings they registered.
		private static SparseArray<Status> _mappings;
		
		private static SparseArray<Status> get_mappings() {
			synchronized (Status.class) {
				if (_mappings == null) {
					_mappings = new SparseArray<Status>();
				}
				
				return _mappings;
			}
		}
	}
	
	/**
	 * Non-static inner class, so instances are created by a SearchService. The status stays null
	 * until a send method sets it, and the result stays null on any failure.
	 */
	public final class SearchResult {
		private Status _status = null;
		private IResult _result = null;
		private Object _user_data = null;
		
		public Status get_status() {
			return _status;
		}	

		public void set_status(Status value) {
			_status = value;
		}
		
		public IResult get_result() {
			return _result;
		}
		
		public void set_result(IResult value) {
			_result = value;
		}
		
		public Object get_user_data() {
			return _user_data;
		}
		
		public void set_user_data(Object value) {
			_user_data = value;
		}
	}
	
	/**
	 * Registers credentials only when both parts are non-empty, scoped to the URL's host and port
	 * for any auth scheme. A URL without a port yields -1, which AuthScope treats as any port.
	 */
	private void setCredentials(Credentials credentials, String url, DefaultHttpClient httpClient) {
		if(credentials != null && credentials.isSet()) {
			Uri uri = Uri.parse(url);
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_SCHEME),
					new UsernamePasswordCredentials(credentials.userName(), credentials.password()));
		}
	}
	
	/**
	 * Adds the configured headers, then always asks for gzip, which executeRequest unwraps.
	 */
	private void setHeader(List<HttpHeader> headers, HttpRequestBase httpRequest) {	
		for (HttpHeader header : headers) {
			httpRequest.addHeader(header.name(), header.value());
		}
		
		// Content-Encoding GZIP gewünscht!
		httpRequest.addHeader("Accept-Encoding", "gzip");
	}
	
	private List<NameValuePair> postParametersList(List<Parameter> parameters) {
		List<NameValuePair> parameters_list = new ArrayList<NameValuePair>();
		for (Parameter p : parameters) {
			parameters_list.add(new BasicNameValuePair(p.get_name(), p.get_value()));
		}
		
		return parameters_list;
	}
	
	/**
	 * The parse must finish reading before it returns, because the finally block shuts the client
	 * down and closes the stream. Other exceptions, for example from parsing, propagate after
	 * shutdown and leave the status null.
	 */
	private void executeRequest(IRequest request, SearchResult ret, DefaultHttpClient httpClient, HttpRequestBase httpRequest) {
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			InputStream input_stream = response.getEntity().getContent();
			
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// Only a response declaring gzip is wrapped; the match ignores case, so "GZIP"
			// qualifies too.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			    // Erzeugung hinter inputStream des ursprünglichen Response Objektes legen.
				input_stream = new GZIPInputStream(input_stream);
			}
			
			ret.set_result(request.get_result(input_stream));
			ret.set_status(Status.OK);			
		}
		catch (ClientProtocolException e) {
			ret.set_status(Status.CONNECTION_ERROR);
		}
		catch (IOException e) {
			ret.set_status(Status.CONNECTION_ERROR);
		}	
		finally {
			// The client is not used again: shutting it down closes the response stream and its
			// connection.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public void set_log_level(Logger.LogLevel log_level) {
		Logger.set_level(log_level);
	}
	
	/** UTILITIES **/
	
	public static String string_for_parameters(List<Parameter> parameters, Utilities.Encoding encoding) throws UnsupportedEncodingException {
		// Each pair gets a leading ampersand, and only values are encoded; for example, a=1 and
		// b="x y" in UTF-8 give "&a=1&b=x+y". An empty list gives an empty string.
		String ret = "";
		for (Parameter parameter : parameters) {
			ret += "&" + parameter.get_name() + "=" + Utilities.url_encode(parameter.get_value(),encoding);
		}
		
		return ret;
	}
	
	public static String  finalize_string_for_parameters(String url) throws UnsupportedEncodingException {
		// Turns the first ampersand into the query separator unless a question mark is present;
		// for example, "/s&a=1&b=2" becomes "/s?a=1&b=2", while a URL that already contains "?" is
		// returned unchanged.
		return url.contains("?") ? url : url.replaceFirst("&", "?");
	}
}
