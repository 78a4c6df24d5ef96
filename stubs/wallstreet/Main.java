// Stand-in for the downloaded application: the real wallstreet.Main is not part of
// this project. It only shows that the launcher loaded and started it, and in which runmode.
package wallstreet;

public class Main {

    public static void main(String[] args) {
        java.lang.String runmode = System.getProperty("runmode");
        System.out.println("wallstreet.Main stand-in started, runmode: " + runmode);
        javax.swing.JFrame frame = new javax.swing.JFrame("wallstreet.Main (stand-in)");
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        frame.add(new javax.swing.JLabel("runmode: " + runmode, javax.swing.SwingConstants.CENTER));
        frame.setSize(320, 120);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
