/*
 * A deque capped at 128 elements where every add, offer and put inserts at the head through
 * offerFirst without blocking or waiting for a timeout. When the deque is full, the tail element
 * is dropped to make room.
 */
package com.fenlerel.pdf.ui;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A Deque that evicts old elements when capacity is reached
 */
public class SimpleEvictingDeque<E> extends LinkedBlockingDeque<E>
{
	public SimpleEvictingDeque()
	{
		super(128);
	}

	@Override
	public boolean add(E e)
	{
		addFirst(e);
		return true;
	}

	@Override
	public boolean offer(E e)
	{
		return offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException
	{
		return offerFirst(e);
	}

	@Override
	public void put(E e) throws InterruptedException
	{
		offerFirst(e);
	}

	@Override
	public boolean offerFirst(E o)
	{
		if (super.offerFirst(o))
			return true;
		else
		{
			pollLast(); // remove oldest element
			return super.offerFirst(o);
		}
	}
}
