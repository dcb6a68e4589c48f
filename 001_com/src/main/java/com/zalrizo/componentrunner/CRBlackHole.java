/*
 * Per-thread sink that folds consumed values into one int with bitwise OR, so values produced
 * during warm-up have an effect that getContent exposes. Each thread lazily gets its own instance
 * from a thread-local, and the private constructor makes that the only way to obtain one. Objects
 * contribute their identity hash, while long, float and double contribute only whether they are
 * positive.
 */
package com.zalrizo.componentrunner;

public final class CRBlackHole {

    private static final ThreadLocal<CRBlackHole> THREAD_LOCAL_HOLE
        = new ThreadLocal<CRBlackHole>() {
        @Override
        protected CRBlackHole initialValue() {
            return new CRBlackHole();
        }
    };
    
    private int content_;
    
    private CRBlackHole() {
    }
    
    public static CRBlackHole getCurrentThreadBlackHole() {
        return THREAD_LOCAL_HOLE.get();
    }
    
    public final void consume(Object obj) {
        content_ |= System.identityHashCode(obj);
    }

    public final void consume(byte v) {
        // A negative byte is sign-extended, so consuming (byte) -1 sets all 32 bits.
        content_ |= v;
    }
    
    public final void consume(boolean bv) {
        content_ |= (bv ? 1 : 0);
    }
    
    public final void consume(char cv) {
        content_ |= cv;
    }
    
    public final void consume(short sv) {
        content_ |= sv;
    }
    
    public final void consume(int iv) {
        content_ |= iv;
    }
    
    public final void consume(long lv) {
        content_ |= (lv > 0 ? 1 : 0);
    }
    
    public final void consume(float fv) {
        content_ |= (fv > 0 ? 1 : 0);
    }
    
    public final void consume(double dv) {
        content_ |= (dv > 0 ? 1 : 0);
    }
    
    public final int getContent() {
        return content_;
    }
}
