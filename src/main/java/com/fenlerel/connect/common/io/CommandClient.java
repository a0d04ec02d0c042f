/*
 * Turns a call on an annotated interface method into a flat string-map request, sends it through a
 * RemoteClient transport, and decodes the JSON reply. The request carries "command" and "path"
 * plus each @Param argument, serialized with CommandServer's mapper and passed through
 * Zip.Util.zip when marked @Zip. A reply with a "code" is rebuilt into an ApiException and thrown.
 * Otherwise "result" is read as the method's generic return type. The logger is static, so it is
 * shared by every caller in the process.
 */
package com.fenlerel.connect.common.io;

import com.fasterxml.jackson.databind.JavaType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandClient {
	
	/**
	 * The transport: it sends the request with the headers and returns the raw response body, or
	 * null for no body.
	 */
	public interface RemoteClient {
		String execute(Request entity, Hashtable<String, String> headers);
	}
	

	public static class Request {
		private Map<String, String> parameters = new HashMap<String, String>();

		public Map<String, String> getParameters() {
			return parameters;
		}	
	}
	
	/**
	 * The unchecked cast means a wrong return type surfaces at the caller's assignment, not here.
	 */
	public static <T> T execute(RemoteClient client, Method method, Object[] params, Hashtable<String, String> headers) {
		Request entity = buildRequestEntity(method, params);
		String result = client.execute(entity, headers);
		Object resultIntermidiate = resolveBody(result, method);
		return (T) resultIntermidiate;
	}
	
	public static Request buildRequestEntity(Method method, Object[] args) {
		Request result = new Request();
		// Both the method's @Command and the declaring interface's @Path must be present;
		// getAnnotation returns null otherwise and value() would throw.
		result.getParameters().put("command", method.getAnnotation(Command.class).value());
		result.getParameters().put("path", method.getDeclaringClass().getAnnotation(Path.class).value());
	
		Annotation[][] annotations = method.getParameterAnnotations();
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {			
			// Without @Param the name is null, and HashMap then stores the value under a null key.
			String name = findParamName(annotations[i]);
			String value;
			try {
				// Every argument is JSON-encoded, including strings: "abc" is sent as "\"abc\""
				// and null as "null". The server decodes them with the same mapper.
				value = CommandServer.getMapper().writeValueAsString(args[i]);
			} catch (IOException e) {
				throw new ApiException(ApiErrorCode.clientError, e);
			}
			// Zipping happens after JSON encoding; the server unzips before decoding, so the order
			// must stay matched.
			if (isZip(annotations[i])) {
				value = Zip.Util.zip(value);
			}
			result.getParameters().put(name, value);
		}		
		
		return result;
	}

	
	public static String findParamName(Annotation[] annotations) {
		for (Annotation annot : annotations) {
			if (annot.annotationType().equals(Param.class)) {
				return ((Param)annot).value();
			}
		}
		return null;
	}

	public static boolean isZip(Annotation[] annotations) {
		for (Annotation annot : annotations) {
			if (annot.annotationType().equals(Zip.class)) {
				return true;
			}
		}
		return false;
	}
	
	public static Object resolveBody(String body, Method method) {
		if (body == null){
			return null;
		}
		JSONObject json;
		try {
			// A body that is not JSON is reported as serverError rather than clientError.
			json = new JSONObject(body);
		} catch (JSONException e) {
			throw new ApiException(ApiErrorCode.serverError, e);
		}
		return resolveBody(json, method);
	}
	
	public static Object resolveBody(JSONObject json, Method method) {
		try {
			return resolveBodyJson(json, method);
		} catch (IOException e) {
			throw new ApiException(ApiErrorCode.serverError, e);
		}
	}

	private static Object resolveBodyJson(JSONObject json, Method method) throws IOException {
		// With a null default, an absent key gives null rather than an empty string.
		String result = json.optString("result", null);
		String code = json.optString("code", null);
		
		// The server writes the code as JSON, so a null code arrives as the text "null" and is
		// treated as no error.
		if (code != null && !code.equals("null")) {
			
			// The code is a JSON string such as "\"invalidToken\"", so the mapper strips the
			// quotes and maps the name to the constant. An unknown name fails as IOException,
			// which becomes serverError.
			ApiErrorCode apiErrorCode = CommandServer.getMapper().readValue(code, ApiErrorCode.class);
			
			String error = json.optString("error");
			
			ApiException exception = new ApiException(apiErrorCode);
			exception.setThrowableString(error);
			
			// The shared logger is only called when setLogger has been given one.
			if (code.contains("serverError") && logger != null) {
				logger.log("serverError", error);
			}
			
			String payloadStr = json.optString("payload", null);
			if (payloadStr != null) {
				// The payload is itself a JSON text inside the response, hence the second parse.
				Map<String, String> payload = CommandServer.getMapper().readValue(payloadStr, Map.class);
				exception.setPayload(payload);
			}

			throw exception;
		}else if (result != null) {
			// Uses the generic return type, so a List<String> method gets a typed list rather than
			// a raw map structure.
			JavaType type = CommandServer.getMapper().constructType(method.getGenericReturnType());
			
			Object res = CommandServer.getMapper().readValue(result, type);
			return res;
		}
				
		// A reply with neither key, such as from a command that returned null, gives null.
		return null;
	}
	
	/**
	 * Appends a newline after every line, including the last, and decodes with the platform
	 * default charset.
	 */
	public static String read(InputStream inputStream) throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder result = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null){
			result.append(line).append("\n");
		}
		return result.toString(); 
	}
	
	private static Logger logger;
	
	public static void setLogger(Logger logger) {
		CommandClient.logger = logger;
	}
}
