package com.brilerix.ticommon.tiutil;

/**
 * A doubly linked list whose nodes unlink themselves (suicide) or move to the tail (kick), so the
 * head is always the node put or kicked longest ago. All changes lock the list.
 */
public class TiLinkedList<T> {

	TiLinkedNode<T> _first;
	TiLinkedNode<T> _last;
	private int _size;

	public synchronized TiLinkedNode<T> put(T object) {
		TiLinkedNode<T> node = new TiLinkedNode<T>(this, object);
		append(node);
		return node;
	}

	public synchronized TiLinkedNode<T> getFirst() {
		return _first;
	}

	public synchronized int size() {
		return _size;
	}

	void append(TiLinkedNode<T> node) {
		node._prev = _last;
		node._next = null;
		if (_last == null)
			_first = node;
		else
			_last._next = node;
		_last = node;
		node._linked = true;
		++_size;
	}

	void unlink(TiLinkedNode<T> node) {
		if (!node._linked)
			return;
		if (node._prev == null)
			_first = node._next;
		else
			node._prev._next = node._next;
		if (node._next == null)
			_last = node._prev;
		else
			node._next._prev = node._prev;
		node._prev = null;
		node._next = null;
		node._linked = false;
		--_size;
	}
}
