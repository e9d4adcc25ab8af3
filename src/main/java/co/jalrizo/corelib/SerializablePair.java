package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * A codec name with its enabled flag. Profiles are Java-serialized with lists of these, which
 * android.util.Pair cannot be; first and second stay writable so the codec screens can toggle them.
 */
public class SerializablePair<F, S> implements Serializable {

	private static final long serialVersionUID = -5226414418404207463L;

	/**
	 * Changing a field changes equals and hashCode, so a pair held in a hashed collection must not
	 * be edited.
	 */
	public F first;
	public S second;

	public SerializablePair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// Checked on the raw type, so pairs with different type arguments but equal values are
		// equal.
		if (!(o instanceof SerializablePair)) {
			return false;
		}
		SerializablePair<?, ?> p = (SerializablePair<?, ?>) o;
		return equal(first, p.first) && equal(second, p.second);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// XOR of both hashes with null as 0, consistent with equals; a pair of two equal halves,
		// e.g. ("a", "a"), hashes to 0.
		return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
	}

}
