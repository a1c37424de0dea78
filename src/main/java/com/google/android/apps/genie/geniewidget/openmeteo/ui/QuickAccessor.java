/*
 * Holds one reference of any type, which stays null until setRelative stores one.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

public class QuickAccessor<V> {
    private V relative;
    
    public void setRelative(V relative){
        this.relative = relative;
    }
    
    public V getRelative(){
        return relative;
    }
}
