/*
 * Checks the two listener lists and the static ListenerRegistry: each listener is called once per
 * fire, in the order it was first added; a repeated add or a null add changes nothing; and a
 * removed listener is no longer called.
 */
package calralia.map.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.MapListener;

class ListenerListsTest {

    @Test
    void mapListenersAreCalledOnceEachInRegistrationOrder() {
        List<String> calls = new ArrayList<String>();
        MapListener a = e -> calls.add("a" + e.getEventType());
        MapListener b = e -> calls.add("b" + e.getEventType());
        MapListenerList list = new MapListenerList();
        list.addListener(a);
        list.addListener(b);
        list.addListener(a);
        list.addListener(null);
        // a was added twice and null once, yet the event of type 2 reaches a and then b, once
        // each.
        list.fireMapChanged(new MapEvent(this, 2));
        list.removeListener(a);
        // After a is removed, only b hears the event of type 3.
        list.fireMapChanged(new MapEvent(this, 3));
        assertEquals(List.of("a2", "b2", "b3"), calls);
    }

    @Test
    void layerListenersAreCalledOnceEachInRegistrationOrder() {
        List<String> calls = new ArrayList<String>();
        MapLayerListener a = e -> calls.add("a" + e.getLayerName());
        MapLayerListener b = e -> calls.add("b" + e.getLayerName());
        MapLayerListenerList list = new MapLayerListenerList();
        list.addListener(b);
        list.addListener(a);
        list.addListener(b);
        list.fireLayerChanged(new MapLayerChangedEvent("x", 0));
        list.removeListener(b);
        list.fireLayerChanged(new MapLayerChangedEvent("y", 2));
        // b is called first, then a: the second add of b neither repeats it nor moves it behind a.
        assertEquals(List.of("bx", "ax", "ay"), calls);
    }

    @Test
    void registryHandsTheCounterToEachHandlerOnce() {
        List<Object> calls = new ArrayList<Object>();
        ChangeHandler first = c -> calls.add("first");
        ChangeHandler second = c -> calls.add(c);
        ListenerRegistry.addListener(first);
        ListenerRegistry.addListener(second);
        ListenerRegistry.addListener(first);
        Counter counter = new Counter();
        // ListenerRegistry is static, so the handlers are removed in finally to keep them out of
        // later tests even if firing throws.
        try {
            ListenerRegistry.fireChanged(counter);
        } finally {
            ListenerRegistry.removeListener(first);
            ListenerRegistry.removeListener(second);
        }
        // first, added twice, is called once; second is handed the very Counter passed to
        // fireChanged.
        assertEquals(2, calls.size());
        assertEquals("first", calls.get(0));
        assertSame(counter, calls.get(1));
    }
}
