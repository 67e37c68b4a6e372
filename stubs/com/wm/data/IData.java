package com.wm.data;

/** Stand-in for webMethods Integration Server's pipeline document (IS is a host no registry serves). */
public interface IData {
	IDataCursor getCursor();
}
