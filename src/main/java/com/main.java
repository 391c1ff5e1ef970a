package com;

public class main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
       InpulseBtConnection c = new InpulseBtConnection();
       InpulseSocket       s = new InpulseSocket(c);

       s.start();
    }
}
