/*
 * Runs a public static method, chosen by class and name, on a background worker and hands its
 * result back to a callback on the caller's thread. Start packs the class, method name and
 * arguments into an Intent together with a ResultReceiver. onHandleIntent unpacks them, picks a
 * method that fits the arguments' runtime types, invokes it, and sends either the result or a
 * ServerException back through that receiver.
 */
package com.cybetor.telefiket;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommunicationService extends IntentService {
	private final static String TAG = "CommunicationService";
	/**
	 * Result codes passed from onHandleIntent to the receiver; any code other than SUCCESS is read
	 * as an error carrying a ServerException under "Error".
	 */
	private final static int SUCCESS = 0;
	private final static int ERROR = 1;

	public static <T> void Start(Context context, ServiceCallback<T> callback,
			Class<T> callbackParamType, Class<?> cls, String methodName,
			Object... arguments) {

		// Nulls are refused up front because onHandleIntent derives each parameter type from
		// getClass() on the argument, which cannot work for null.
		for (int i = 0; i < arguments.length; ++i) {
			if (arguments[i] == null) {
				String message = String.format("Unexpected null argument at position %d to %s.%s", i, cls.getName(), methodName);
				Log.e(TAG, message);
				throw new IllegalArgumentException(message);
			}
		}

		Intent intent = new Intent(context, CommunicationService.class);
		intent.putExtra("Class", cls);
		intent.putExtra("Method", methodName);
		intent.putExtra("Arguments", arguments);
		// The Handler binds to the calling thread's looper, so onReceiveResult and thus the
		// callback run there rather than on the service's worker thread; Start must be called from
		// a thread that has a looper.
		intent.putExtra("ResultReceiver", new ResultReceiver(new Handler()) {
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Object result = resultData.get("Result");
				if (resultCode != SUCCESS) {
					callback.onError((ServerException) resultData
							.get("Error"));
				} else if (callbackParamType == Void.class) {
					callback.onSuccess(null);
				} else if (callbackParamType.isInstance(result)) {
					@SuppressWarnings("unchecked")
					T castResult = (T) result;
					callback.onSuccess(castResult);
				} else {
					// A null result, like one of another type, is an error.
					callback.onError(new ServerException());
				}
			}
		});

		context.startService(intent);
	}

	public CommunicationService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Class<?> cls = (Class<?>) intent.getSerializableExtra("Class");
		String methodName = intent.getStringExtra("Method");
		Object[] arguments = (Object[]) intent.getSerializableExtra("Arguments");

		// Types come from the arguments' runtime classes, so a parameter of a wider declared type
		// still matches through getMethod's assignability check, but a primitive parameter such as
		// int does not match a boxed Integer argument.
		Class<?>[] argumentTypes = new Class<?>[arguments.length];
		for (int i = 0; i < arguments.length; ++i) {
			argumentTypes[i] = arguments[i].getClass();
		}

		int returnCode;
		Bundle returnBundle = new Bundle();

		try {
			// invoke gets a null receiver, so only static methods work; the return value must be
			// Serializable to fit the Bundle, and a void method yields null here.
			Serializable result = (Serializable) getMethod(cls, methodName,
					argumentTypes).invoke(null, arguments);
			returnBundle.putSerializable("Result", result);
			returnCode = SUCCESS;
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			// Only a ServerException travels back to the caller; any other exception thrown by the
			// invoked method is rethrown here and reaches no callback.
			if (cause instanceof ServerException) {
				returnBundle.putSerializable("Error", cause);
				returnCode = ERROR;
			} else {
				throw new RuntimeException(cause);
			}
		} catch (NoSuchMethodException ex) {
			Log.e(TAG, "Missing method", ex);
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}

		ResultReceiver resultReceiver = intent.getParcelableExtra("ResultReceiver");
		resultReceiver.send(returnCode, returnBundle);
	}

	private Method getMethod(Class<?> cls, String methodName,
			Class<?>[] argumentTypes) throws NoSuchMethodException {

		// The first public method, inherited ones included, whose name and parameter count match
		// and whose every parameter type accepts the argument's runtime class is chosen;
		// getMethods has no defined order, so when two overloads both fit, either may be picked.
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(methodName)) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == argumentTypes.length) {
					int i = 0;
					while (i < parameterTypes.length
							&& parameterTypes[i].isAssignableFrom(argumentTypes[i])) {
						++i;
					}
					if (i == parameterTypes.length) {
						return method;
					}
				}
			}
		}

		// The message lists the runtime argument types, for example Foo.bar(java.lang.String,
		// java.lang.Integer), to show which signature was sought.
		StringBuilder builder = new StringBuilder(cls.getName());
		builder.append(".");
		builder.append(methodName).append("(");
		for (int i = 0; i < argumentTypes.length; ++i) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(argumentTypes[i].getName());
		}
		builder.append(")");

		throw new NoSuchMethodException(builder.toString());
	}
}
