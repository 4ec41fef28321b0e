package it.medieval.castle.bluetooth;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection utilities that simplifies few tasks
 * 
 */
public final class ReflectionUtils {
	
	/**
	 * @param ex the lower-form exception that was really thrown
	 * @return the unwrapped value by the reflection layer
	 */
	public static final Throwable unwrapInvocationError(InvocationTargetException ex) {
		// sanity checking
		if (ex != null) {
			// try targetException() first
			final Throwable initial = ex.getTargetException();
			// For an InvocationTargetException the target and the cause are the same object; the
			// fallbacks cover a null target.
			if (initial != null) {
				return initial;
			}
			// fall back to the cause, then to the exception itself
			final Throwable cause = ex.getCause();
			return (cause != null) ? cause : ex;
		}

		// A null argument yields an exception object that is returned, not thrown.
		return new NullPointerException("kaboom: _ex is NULL!");
	}
	
	/**
	 * Returns the value read from a public/private/protected static int field
	 * 
	 * @param cls the class to look up into
	 * @param name the name of the int variable to get
	 * @return the value of the specified field
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 */
	public static final int getStaticInt(Class cls,
										 String name) throws IllegalAccessException, NoSuchFieldException {
		// forceAccess true makes a missing field throw rather than return null. A null instance is
		// accepted only for static fields.
		return findField(cls, true, name).getInt(null);
	}
	
	/**
	 * Returns the value read from a public/private/protected static String field
	 * 
	 * @param cls the class to look up into
	 * @param name the name of the String variable to get
	 * @return the value of the specified field
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 */
	public static final String getStaticString(Class cls,
										 	   String name) throws IllegalAccessException, NoSuchFieldException {
		// A field value that is not a String fails the cast with ClassCastException.
		return (String) findField(cls, true, name).get(null);
	}

	/**
	 * Returns an accessible Field object to the caller
	 * 
	 * @param cls the class to look up into
	 * @param forceAccess {@code true} if a missing field must raise an exception, 
	 * otherwise {@code null} is returned
	 * @param name the name of the field to lookup
	 * @return the specified field
	 * @throws NoSuchFieldException 
	 */
	public static final Field findField(Class cls,
										boolean forceAccess,
										String name) throws NoSuchFieldException {
		try {
			// getDeclaredField sees only fields declared on cls itself, not inherited ones.
			final Field f = cls.getDeclaredField(name);
			if (f != null) {
				if (!f.isAccessible()) {
					// Needed to read private and protected fields.
					f.setAccessible(true);
				}
			}
			
			return f;
			
		} catch (NoSuchFieldException nsfx) {
			// filter exceptions
			if (forceAccess) {
				throw nsfx;
			}
			
			return null;
		}
	}
	
	/**
	 * Returns an accessible Constructor object to the caller
	 * @param cls the class to look up into
	 * @param requiredFormals constructor argument types
	 * @return the specified constructor
	 * @throws NoSuchMethodException if the given constructor cannot be found
	 */
	public static final Constructor findConstructor(Class cls,
											        Class ... requiredFormals) {
		try {
			final Constructor cons = cls.getDeclaredConstructor(requiredFormals);
			if (cons != null) {
				if (!cons.isAccessible()) {
					cons.setAccessible(true);
				}
			}
			
			return cons;
			
		} catch (NoSuchMethodException nsmx) {
			// The checked NoSuchMethodException escapes although this method declares no throws
			// clause.
			throw rethrow(nsmx);
		}
	}
	
	/**
	 * Returns an accessible Method object to the caller
	 * @param cls the class to look up into
	 * @param errorIsFatal {@code true} if a missing method must raise an exception, 
	 * otherwise {@code null} is returned
	 * @param requiredFormals required method arguments
	 * @param name the method name
	 * @return a reference to the method, if it exists
	 * @throws NoSuchMethodException 
	 */
	public static final Method findMethod(Class cls,
							  			  boolean errorIsFatal,
							   			  String name,
							   			  Class ... requiredFormals) throws NoSuchMethodException {
		try {
			// Only methods declared on cls are found, not inherited ones.
			final Method m = cls.getDeclaredMethod(name, requiredFormals);
			if (m != null) {
				if (!m.isAccessible()) {
					m.setAccessible(true);
				}
			}
			
			return m;
			
		} catch (NoSuchMethodException nsmx) {
			if (errorIsFatal) {
				throw nsmx;
			}
			return null;
		}
	}
	
	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is erased, so any throwable passes through unchecked.
		throw (T) thrown;
	}
}
