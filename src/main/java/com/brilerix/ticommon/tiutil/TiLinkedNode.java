package com.brilerix.ticommon.tiutil;

public class TiLinkedNode<T> {

	private final TiLinkedList<T> _list;
	private final T _object;
	TiLinkedNode<T> _prev;
	TiLinkedNode<T> _next;
	boolean _linked;

	TiLinkedNode(TiLinkedList<T> list, T object) {
		_list = list;
		_object = object;
	}

	public T object() {
		return _object;
	}

	/**
	 * Moves this node to the tail of its list. A removed node stays removed.
	 */
	public void kick() {
		synchronized (_list) {
			if (!_linked || _list._last == this)
				return;
			_list.unlink(this);
			_list.append(this);
		}
	}

	/**
	 * Removes this node from its list; the object stays readable.
	 */
	public void suicide() {
		synchronized (_list) {
			_list.unlink(this);
		}
	}
}
