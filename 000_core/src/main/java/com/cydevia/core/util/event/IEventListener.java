package com.cydevia.core.util.event;

import java.util.EventListener;

/**
 * Marks the listeners of the product's events.
 */
public interface IEventListener extends EventListener {
}
