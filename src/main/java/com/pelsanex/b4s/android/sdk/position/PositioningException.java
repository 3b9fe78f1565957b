/*
 * Exception carrying only a message; the positioning service posts it on EventBus.
 */
package com.pelsanex.b4s.android.sdk.position;

public class PositioningException extends Exception {

    private static final long serialVersionUID = 7336586520241938599L;

    public PositioningException(final String text) {
        super(text);
    }
}
