/*
 * Deprecated q_2 subclass that only adds public fields: four strings, a list of bo.c_2.b_2 and one
 * more bo.c_2.b_2.
 */
package com.google.android.gms.ads.mediation;

import java.util.List;

@Deprecated
public class s_2 extends q_2
{
    public String h;
    public List<bo.c_2.b_2> i;
    public String j;
    public bo.c_2.b_2 k;
    public String l;
    public String m;
}
