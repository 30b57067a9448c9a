/*
 * Mutable holder of public fields: strings, bo.c_2.b_2 values, a Double, a j_2, two Views, an
 * Object, three flags and a Bundle.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.ads.pj;

import java.util.List;

@pj
public class v_2
{
    public String a;
    public List<bo.c_2.b_2> b;
    public String c;
    public bo.c_2.b_2 d;
    public String e;
    public String f;
    public Double g;
    public String h;
    public String i;
    public com.google.android.gms.ads.j_2 j;
    public boolean k;
    public View l;
    public View m;
    public Object n;
    public boolean p;
    public boolean q;
    public Bundle o;
    
    public v_2() {
        // o starts as an empty Bundle, so a fresh instance never holds null there.
        this.o = new Bundle();
    }
    
    /**
     * Empty here; the method is public and non-final, so subclasses can override it.
     */
    public void a(final View view) {
    }
}
