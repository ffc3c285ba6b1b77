// Stand-in for a part of a JCEF request body, whose served class cannot be extended outside its package.
package org.cef.network;

public abstract class CefPostDataElement {
    protected CefPostDataElement() {}

    public enum Type { PDE_TYPE_EMPTY, PDE_TYPE_BYTES, PDE_TYPE_FILE }

    public abstract void dispose();
    public abstract boolean isReadOnly();
    public abstract void setToEmpty();
    public abstract void setToFile(String fileName);
    public abstract void setToBytes(int size, byte[] bytes);
    public abstract Type getType();
    public abstract String getFile();
    public abstract int getBytesCount();
    public abstract int getBytes(int size, byte[] bytes);
}
