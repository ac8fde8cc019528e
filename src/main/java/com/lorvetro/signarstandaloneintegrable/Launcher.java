package com.lorvetro.signarstandaloneintegrable;

/**
 * Punto de entrada que no extiende Application y delega en {@link App}.
 */
public class Launcher
{
    /**
     * Starting through a class that does not extend Application lets the program launch through
     * this main method.
     */
    public static void main (String[] args)
    {
        App.main(args);
    }
}
