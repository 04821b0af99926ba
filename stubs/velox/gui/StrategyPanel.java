// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** One page of a module's settings, titled by its border. */
public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
