/*
 * Holds one private int with no accessors.
 */
package calralia.map.listener;

public class Counter {

    private int value;
}
