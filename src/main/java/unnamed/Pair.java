/*
 * Holds two ConfigSource values. toString renders them as "key=value", or as the key alone when
 * the second is null or renders as empty text.
 */
package unnamed;

public final class Pair {

	private ConfigSource first, second;
	
	public Pair(ConfigSource first, ConfigSource second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public final String toString() {
		String key = "", value = "";
		
		if (first != null)
			key = first.toString();
		
		if (second != null)
			value = second.toString();
		
		return value.length() != 0 ? key + "=" + value : key;
	}
	
	public final ConfigSource getFirst() {
		return first;
	}
	
	public final ConfigSource getSecond() {
		return second;
	}
	
}
