// Stand-in for the JCEF request body, whose served class cannot be extended outside its package.
package org.cef.network;

import java.util.Vector;

public abstract class CefPostData {
    protected CefPostData() {}

    public abstract void dispose();
    public abstract boolean isReadOnly();
    public abstract int getElementCount();
    public abstract void getElements(Vector<CefPostDataElement> elements);
    public abstract boolean removeElement(CefPostDataElement element);
    public abstract boolean addElement(CefPostDataElement element);
    public abstract void removeElements();
}
