/*
 * Holds a raw data string with its context name, the target Class for type K and a total count.
 */
package com.peldaren.drink29.data;

public class DataFromBackendEvent<K> {

	public final String dataString;
	public Class<K> type;
	public String contextName;
	public int totalCount;

	public DataFromBackendEvent(String data,String contextName, Class<K> type, int totalCount) {
        this.contextName = contextName;
        this.type = type;
		this.dataString = data;
        this.totalCount = totalCount;
	}

}
