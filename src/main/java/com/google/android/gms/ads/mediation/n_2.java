/*
 * Callback interface: the a overloads take a bo.i_2, optionally with text, or a
 * MediationNativeAdapter with a mapper; c takes an int code; five methods take no arguments.
 */
package com.google.android.gms.ads.mediation;

public interface n_2
{
    void a(final bo.i_2 ad);
    
    void a(final bo.i_2 ad, final String text);
    
    @Deprecated
    void a(final MediationNativeAdapter adapter, final q_2 mapper);
    
    void a(final MediationNativeAdapter adapter, final v_2 mapper);
    
    void c(final int code);
    
    void k();
    
    void l();
    
    void m();
    
    void n();
    
    void o();
}
