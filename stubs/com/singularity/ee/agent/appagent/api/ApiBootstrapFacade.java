package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.agent.api.impl.NoOpTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppDynamics Java agent's API bootstrap and transaction delegate (the agent is a host
 * program no registry serves). It keeps a current transaction per thread, the hand-offs between threads,
 * and a record of every transaction started, which the example and the tests read.
 */
public class ApiBootstrapFacade extends NoOpTransactionDelegate implements IApiBootstrapFacade {
	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();

	/** every transaction started, in order */
	public static final List<RecordedTransaction> TRANSACTIONS = Collections.synchronizedList(new ArrayList<RecordedTransaction>());

	private final ThreadLocal<RecordedTransaction> _current = new ThreadLocal<RecordedTransaction>();
	private final Map<Object, RecordedTransaction> _handoffs = Collections.synchronizedMap(new HashMap<Object, RecordedTransaction>());

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	/** forget the record, the hand-offs and this thread's transaction */
	public static void reset() {
		TRANSACTIONS.clear();
		INSTANCE._handoffs.clear();
		INSTANCE._current.remove();
	}

	public MetricPublisher getMetricPublisher() {
		return null;
	}

	public EventPublisher getEventPublisher() {
		return null;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return this;
	}

	public boolean isAgentCompatible(int apiLevel) {
		return apiLevel <= 3;
	}

	@Override
	public Transaction getTransaction() {
		RecordedTransaction t = _current.get();
		return t == null ? new NoOpTransaction() : t;
	}

	@Override
	public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean async) {
		RecordedTransaction t = new RecordedTransaction(name, correlationHeader, entryType);
		TRANSACTIONS.add(t);
		_current.set(t);
		return t;
	}

	@Override
	public Transaction setCurrentTransactionName(Transaction t, String name) {
		((RecordedTransaction) t).name = name;
		return t;
	}

	@Override
	public Transaction startSegment(Object handoff) {
		RecordedTransaction t = _handoffs.remove(handoff);
		if (t == null)
			return new NoOpTransaction();
		t.segments++;
		_current.set(t);
		return t;
	}

	void markHandoff(Object handoff, RecordedTransaction t) {
		_handoffs.put(handoff, t);
	}

	void leave(RecordedTransaction t) {
		if (_current.get() == t)
			_current.remove();
	}
}
