package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the AppDynamics Java agent's iSDK host (the agent is a host program no registry serves):
 * it loads every interceptor of a plug-in jar or class folder, and runs a method call with the
 * onMethodBegin / onMethodEnd of each interceptor whose rules name that class and method around its body.
 */
public class Agent {
	private final List<AGenericInterceptor> _interceptors = new ArrayList<AGenericInterceptor>();

	public Agent(File plugin) throws Exception {
		ReflectorFactory.initialize(ReflectionBuilder.class);
		List<String> entries;
		if (plugin.isDirectory()) {
			try (Stream<Path> paths = Files.walk(plugin.toPath())) {
				entries = paths.map(p -> plugin.toPath().relativize(p).toString().replace(File.separatorChar, '/')).collect(Collectors.toList());
			}
		} else {
			try (JarFile jar = new JarFile(plugin)) {
				entries = jar.stream().map(e -> e.getName()).collect(Collectors.toList());
			}
		}
		ClassLoader loader = new URLClassLoader(new URL[] { plugin.toURI().toURL() }, Thread.currentThread().getContextClassLoader());
		for (String entry : entries) {
			if (!entry.endsWith(".class"))
				continue;
			Class<?> c = Class.forName(entry.replace(".class", "").replace('/', '.'), false, loader);
			if (AGenericInterceptor.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
				_interceptors.add((AGenericInterceptor) c.getConstructor().newInstance());
		}
	}

	public List<AGenericInterceptor> getInterceptors() {
		return _interceptors;
	}

	/** a call of className.methodName on target with args, whose own body is given */
	public Object call(String className, String methodName, Object target, Object[] args, Callable<?> body) throws Exception {
		Map<AGenericInterceptor, Object> states = new LinkedHashMap<AGenericInterceptor, Object>();
		for (AGenericInterceptor interceptor : _interceptors)
			for (Rule rule : interceptor.getRules())
				if (rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(methodName)) {
					states.put(interceptor, interceptor.onMethodBegin(target, className, methodName, args));
					break;
				}
		Object result = null;
		Exception thrown = null;
		try {
			result = body.call();
		} catch (Exception e) {
			thrown = e;
		}
		for (Map.Entry<AGenericInterceptor, Object> entry : states.entrySet())
			entry.getKey().onMethodEnd(entry.getValue(), target, className, methodName, args, thrown, result);
		if (thrown != null)
			throw thrown;
		return result;
	}
}
