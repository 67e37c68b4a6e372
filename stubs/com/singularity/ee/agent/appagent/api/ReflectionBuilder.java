package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the AppDynamics Java agent's iSDK reflection toolbox, over java.lang.reflect. The steps run
 * in order, each on the result of the one before; the n-th invoke step is called with the n-th argument
 * array given to execute (none when none is given). With searchSuper, non-public members and those of
 * superclasses are found too. Any failure is thrown as a ReflectorException.
 */
public class ReflectionBuilder implements IReflectionBuilder, IReflector {
	private static final int LOAD = 0, STATIC = 1, INSTANCE = 2, FIELD = 3;

	private final List<Object[]> _steps = new ArrayList<Object[]>();

	private ReflectionBuilder step(int kind, String name, boolean searchSuper, String... types) {
		_steps.add(new Object[] { kind, name, searchSuper, types });
		return this;
	}

	public IReflectionBuilder loadClass(String className) {
		return step(LOAD, className, false);
	}

	/**
	 * Always throws here, whereas the iSDK builder adds a step that creates an object.
	 */
	public IReflectionBuilder createObject(String className, String... types) {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	public IReflectionBuilder invokeStaticMethod(String name, boolean searchSuper, String... types) {
		return step(STATIC, name, searchSuper, types);
	}

	public IReflectionBuilder invokeInstanceMethod(String name, boolean searchSuper, String... types) {
		return step(INSTANCE, name, searchSuper, types);
	}

	public IReflectionBuilder accessFieldValue(String name, boolean searchSuper) {
		return step(FIELD, name, searchSuper);
	}

	public IReflector build() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public <E> E execute(ClassLoader loader, Object target, Object[]... params) throws ReflectorException {
		Object current = target;
		int invoked = 0;
		try {
			for (Object[] step : _steps) {
				int kind = (Integer) step[0];
				String name = (String) step[1];
				boolean searchSuper = (Boolean) step[2];
				if (kind == LOAD) {
					current = Class.forName(name, true, loader);
				} else if (kind == FIELD) {
					current = field(current.getClass(), name, searchSuper).get(current);
				} else {
					Class<?> owner = kind == STATIC ? (Class<?>) current : current.getClass();
					Object[] args = invoked < params.length ? params[invoked] : new Object[0];
					invoked++;
					current = method(owner, name, searchSuper, (String[]) step[3]).invoke(kind == STATIC ? null : current, args);
				}
			}
		} catch (Exception e) {
			throw new ReflectorException(e);
		}
		return (E) current;
	}

	/**
	 * Always throws here, whereas the iSDK reflector runs the steps with the given
	 * OperationParams.
	 */
	public <E> E execute(ClassLoader loader, Object target, OperationParams params) throws ReflectorException {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	private static Method method(Class<?> owner, String name, boolean searchSuper, String[] types) throws NoSuchMethodException {
		// Without searchSuper only the owner's public methods, inherited ones included, are
		// searched; with it, declared methods of each class up the chain are searched, and
		// parameter type names must match exactly.
		for (Class<?> c = owner; c != null; c = searchSuper ? c.getSuperclass() : null)
			for (Method m : searchSuper ? c.getDeclaredMethods() : c.getMethods())
				if (m.getName().equals(name) && Arrays.equals(typeNames(m.getParameterTypes()), types)) {
					m.setAccessible(true);
					return m;
				}
		throw new NoSuchMethodException(owner.getName() + "." + name + Arrays.toString(types));
	}

	private static Field field(Class<?> owner, String name, boolean searchSuper) throws NoSuchFieldException {
		for (Class<?> c = owner; c != null; c = searchSuper ? c.getSuperclass() : null)
			for (Field f : searchSuper ? c.getDeclaredFields() : c.getFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(owner.getName() + "." + name);
	}

	private static String[] typeNames(Class<?>[] types) {
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = types[i].getName();
		return names;
	}
}
