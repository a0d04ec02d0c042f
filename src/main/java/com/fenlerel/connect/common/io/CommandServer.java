/*
 * Dispatches string-map requests to registered executor objects and returns a JSON response text.
 * register maps each @Path value on an executor's directly implemented interfaces to that
 * executor. execute looks up the executor by "path", finds the @Command method by "command", and
 * may short-circuit through the BlockChecker. It then decodes each @Param value with the shared
 * mapper and invokes the method reflectively. Any throwable is unwrapped to an error code and
 * cause. buildResponse writes either "result" or "code"/"error"/"payload", and CommandClient reads
 * the same keys, so the names must stay in step.
 */
package com.fenlerel.connect.common.io;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.errors.reporting.CrashReporter;
import com.fenlerel.connect.common.util.ObjectMapperUtil;
import com.fenlerel.connect.common.util.UtilLogger;
import com.fenlerel.connect.common.util.params.Params;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommandServer {
	
	/**
	 * Also used by CommandClient, so both sides encode and decode with identical settings.
	 */
	public static final ObjectMapper MAPPER = ObjectMapperUtil.mapper;
	
	/**
	 * Maps a path value to its executor. A later executor with the same path replaces the earlier
	 * one.
	 */
	private Map<String, Object> executors = new HashMap<String, Object>();
	
	private static final String PATH = "path";
	private static final String COMMAND = "command";
	
	
	private static final String RESULT = "result";
	private static final String ERROR = "error";
	private static final String CODE = "code";
	private static final String PAYLOAD = "payload";
	
	private Logger logger;
	private BlockChecker blockChecker;
	/**
	 * Created only in setBlockChecker. The blocked branch is only reached with a checker set, so
	 * the map exists by then.
	 */
	private Map<Class<? extends ResultBuilder.AbstractResultBuilder>, ResultBuilder.AbstractResultBuilder> responseBuilderMap;
	
	public CommandServer(Object ...executors){
		for (Object executor : executors) {			
			register(executor);
		}
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public void setBlockChecker(BlockChecker blockChecker) {
		this.blockChecker = blockChecker;
		this.responseBuilderMap = new HashMap<>();
	}
	
	public void log(Object ...params) {
		if (this.logger != null) {
			this.logger.log(params);
		}
	}
	
	/**
	 * Worked flow: path "files" with command "list" finds the executor, locates the method,
	 * decodes each argument, and invokes it. The return value becomes {"result": "<json>"}. Every
	 * failure, including an unknown path or command, is caught below and returned as an error
	 * response rather than thrown.
	 */
	public String execute(Params params) {		
		String path = params.getParam(PATH);
		String commandName = params.getParam(COMMAND);		
		
		Object result = null;
		ApiErrorCode apiCode = null;
		ApiErrorAndCause apiErrorAndCause = null;
		try {				
			Object pathObject = executors.get(path);
			if (pathObject == null) {
				throw new ApiException(ApiErrorCode.serverError, "unknown path");
			}
			
			Method command = findMethod(pathObject, commandName);		
			if (command == null) {
				throw new ApiException(ApiErrorCode.serverError, "unknown command");
			}
			
			Blockable blockable = command.getAnnotation(Blockable.class);
			if (blockable != null && blockChecker != null) {
				// A blocked call returns early from inside the try, so onAfterExecute is skipped
				// for it.
				if (blockChecker.isBlocked(command.toString())) {
					return buildBlockedResponse(blockable, params);
				}
			}
							
			Object[] args = resolveParams(command, params);
			
			onBeforeExecute(path, commandName);
			log("will execute ", path, commandName);
			
			result = execute(pathObject, command, args);
			

		} catch (Throwable e) {
			apiErrorAndCause = resolveProblem(e);
			UtilLogger.logImportant(apiErrorAndCause);
			log("error executing ", path, commandName, apiErrorAndCause.code);
			// A null code can only come from an ApiException built without one.
			if (apiErrorAndCause.code == ApiErrorCode.serverError || apiErrorAndCause.code == null) {				
				log(apiErrorAndCause.cause);
			}
		}
		
		// apiCode is never assigned, so a successful call reports null here.
		onAfterExecute(path, commandName, apiErrorAndCause != null ? apiErrorAndCause.code : apiCode);
		
		return buildResponse(result, apiErrorAndCause);
	}
	
	
	private String buildBlockedResponse(Blockable blockable, Params params) {
		Class<? extends ResultBuilder.AbstractResultBuilder> clazz = blockable.value();
		ResultBuilder.AbstractResultBuilder builder = responseBuilderMap.get(clazz);
		if (builder == null) {
			try {
				// Requires a public no-argument constructor. A failure propagates out of execute's
				// try into its catch and becomes a serverError response.
				builder = clazz.getConstructor().newInstance();
			} catch (Throwable e) {
				UtilLogger.log("server error", e);
				throw new ApiException(e, ApiErrorCode.serverError);
			} 
			responseBuilderMap.put(clazz, builder);
		}
		Object result = builder.buildResult(params);
		return buildResponse(result, null);
	}


	/**
	 * Exactly one shape is written. An error gives "code" (JSON-encoded, e.g. "\"invalidToken\""),
	 * "error" (the stack trace) and "payload" when non-null; success gives "result" when non-null;
	 * a null result gives {}. Values are JSON texts nested as strings, hence the double parse on
	 * the client.
	 */
	public static String buildResponse(Object result, ApiErrorAndCause er){
		try {
			
			JSONObject json = new JSONObject();
			
			if (er != null){
				json.put(CODE, getMapper().writeValueAsString(er.code));
				json.put(ERROR, er.getCauseAsString());
				
				if (er.payload != null) {
					json.put(PAYLOAD, getMapper().writeValueAsString(er.payload));
				}
			}else
			if (result != null){
				json.put(RESULT, getMapper().writeValueAsString(result));								
			}			
			
			// Pretty-printed with an indent of 4; the client does not depend on the layout.
			return json.toString(4);
		} catch (Throwable e) {
			UtilLogger.log("server error", e);
			throw new ApiException(e, ApiErrorCode.serverError);
		}
	}
	
	/**
	 * Reflective errors are wrapped in WorkException so they can leave the Executor lambda
	 * unchecked; resolveProblem unwraps them.
	 */
	private Object execute(Object pathObject, final Method command, final Object[] args) {
		Object res = execute(new Executor<Object>() {
			@Override
			public Object execute() {
				try {
					return command.invoke(pathObject, args);
				} catch (IllegalAccessException e) {
					throw new WorkException(e);
				} catch (InvocationTargetException e) {
					throw new WorkException(e);
				}
			}
		}, command);
		
		return res;
	}
	
	/**
	 * Override point for subclasses to wrap the invocation, for example in a transaction. It must
	 * call executor.execute() for the command to run.
	 */
	protected Object execute(Executor<Object> executor, Method command) {
		return executor.execute();
	}
	
	/**
	 * Strips WorkException and InvocationTargetException layers in any order until the real
	 * throwable remains. An ApiException thrown inside a command therefore keeps its own code.
	 */
	private ApiErrorAndCause resolveProblem(Throwable e){
		while (true){
			if (e instanceof WorkException){
				e = e.getCause();
			}else
			if (e instanceof InvocationTargetException){
				e = ((InvocationTargetException) e).getTargetException();
			}else{
				break;
			}
		}
		
		
		if (e instanceof ApiException){			
			ApiException apiException = (ApiException) e;
			// Reports the ApiException's cause when it has one, so the stack trace shows the root
			// failure, e.g. the IOException behind errorParamParsing.
			return new ApiErrorAndCause(apiException.getApiErrorCode(), e.getCause() == null ? e : e.getCause(), apiException.getPayload());
		}else{								
			log("could not resolve problem", e);
			// Any other throwable maps to serverError with no payload key in the response.
			return new ApiErrorAndCause(ApiErrorCode.serverError, e, null);
		}
	}
	
	/**
	 * getInterfaces returns only interfaces the executor's own class implements, not those of its
	 * superclasses.
	 */
	protected void register(Object executor){
		Class<?>[] interfaces = executor.getClass().getInterfaces();
		for (Class<?> interfac : interfaces) {
			Path annot = interfac.getAnnotation(Path.class);
			if (annot != null){
				executors.put(annot.value(), executor);
			}
		}
	}
	
	private Object[] resolveParams(Method method, Params params){		
		Class<?>[] classTypes = method.getParameterTypes();
		Type[] types = method.getGenericParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		
		Object[] result = new Object[types.length];
		
		for (int i = 0; i < types.length; i++) {
			result[i] = resolveParam(types[i], annotations[i], params);			
		}
		
		return result;
	}
	
	private Object resolveParam(Type type, Annotation[] annotations, Params params) {		
		Param paramAnnot = resolveParamName(annotations);		
		// A parameter without @Param gets null. For a primitive type, invoke then throws, which
		// ends as serverError.
		if (paramAnnot == null) {
			return null;
		}
		
		Zip zipAnnotation = resolveZip(annotations);
		boolean zip = zipAnnotation != null;
		
		String strValue = params.getParam(paramAnnot.value());		
		// A null value from params is passed through as null without decoding.
		if (strValue == null) {
			return null;
		}
		
		// zipped parameters are unpacked unless the request sets nozip=true
		if (zip) {
			// Only the exact text "true" disables unzipping.
			String noZip = params.getParam("nozip");
			if (noZip == null || !noZip.equals("true")) {
				strValue = Zip.Util.tryUnzip(strValue);
			}
		}
		
		try {			
			// Uses the generic type, so a parameter declared Map<String, Integer> with value
			// "{\"a\":1}" decodes to a map holding the integer 1.
			JavaType javaType = getMapper().getTypeFactory().constructType(type);			
			Object decoded = getMapper().readValue(strValue, javaType);
					
			return decoded;
			
		} catch (IOException e) {
			// Bad JSON is reported as errorParamParsing, and resolveProblem sends the IOException
			// as the cause.
			throw new ApiException(ApiErrorCode.errorParamParsing, e);
		}
		
	}
	
	
	private Zip resolveZip(Annotation[] annotations) {
		for (Annotation annot : annotations) {
			if (annot.annotationType().equals(Zip.class)) {
				return (Zip) annot;
			}
		}
		return null;
	}
	
	private Param resolveParamName(Annotation[] annotations){
		for (Annotation annot : annotations) {
			if (annot.annotationType().equals(Param.class)) {
				return (Param) annot;
			}
		}
		return null;
	}
	
	/**
	 * Searches only declared methods of directly implemented interfaces and returns the first
	 * match, so duplicate command names across interfaces resolve by interface order.
	 */
	private Method findMethod(Object executor, String name) {
		Class<?>[] interfaces = executor.getClass().getInterfaces();
		for (Class<?> interfac : interfaces) {
			Method[] methods = interfac.getDeclaredMethods();
			for (Method method : methods) {
				Command annot = method.getAnnotation(Command.class);
				if (annot != null && annot.value().equals(name)) {					
					return method;
				}
			}
		}
		return null;
	}
	

	public static ObjectMapper getMapper(){
		return MAPPER;
	}

	/**
	 * Empty hook for subclasses. It is called after normal and failed runs, not after blocked
	 * ones.
	 */
	public void onAfterExecute(String path, String commandName, ApiErrorCode code) {
	}

	public void onBeforeExecute(String path, String commandName) {
	}

	protected interface Executor<T> {
		T execute();
	}
		
	/**
	 * Inner, not static, so each instance holds a reference to its server.
	 */
	protected class WorkException extends RuntimeException{
		public WorkException(Throwable cause) {
			super(cause);
		}		
	}
	
	
	protected class ApiErrorAndCause {
		/**
		 * The constructor overwrites this initial map, so payload may end up null.
		 */
		protected Map<String, String> payload = new HashMap<String, String>();
		protected ApiErrorCode code;
		protected Throwable cause;
		
		public ApiErrorAndCause(ApiErrorCode code, Throwable cause, Map<String, String> payload) {
			super();
			this.code = code;
			this.cause = cause;
			this.payload = payload;
		}
		
		public String getCauseAsString() {
			if (cause == null) {
				return null;				
			}
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			// The "error" field of the response is this full trace text, as produced by
			// CrashReporter.writeStackTrace.
			CrashReporter.writeStackTrace(cause, printWriter);
			
			return stringWriter.toString();
		}
		
		@Override
		public String toString() {
			return "ApiErrorAndCause{" +
							"code=" + code +
							", cause=" + cause +
							'}';
		}
	}
}
