/*
 * Adds rotation by count: after each write's counters are updated, the rule flushes once lines or
 * bytes reach their limit, and a limit of 0 or less turns that check off.
 */
package com.jalrorio.iosystem.core;

public abstract class LineSizeTimeRule extends BasicUsageRule {

    private static final long serialVersionUID = -3553242792892447384L;

    @Override
    void afterWrite(byte[] bytes) throws IOSystemException {
        super.afterWrite(bytes);
        if ((this.maxLine > 0 && this.line >= this.maxLine)
            || (this.maxSize > 0 && this.size >= this.maxSize)) {
            this.flush();
        }
    }
}
