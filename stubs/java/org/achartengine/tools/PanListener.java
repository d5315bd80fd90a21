// Stand-in for org.achartengine.tools.PanListener (achartengine).
package org.achartengine.tools;

public interface PanListener {

    void panApplied();
}
