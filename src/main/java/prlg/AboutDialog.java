/*
 * Builds a modeless, non-resizable About window for the main frame. The constructor takes its
 * content from createContent and passes in two callbacks: one asks the parent to open the project
 * website, the other hides the dialog. It also binds Escape to the same hide behaviour.
 * createContent stacks six sections in one GridBagLayout column: identity, summary, credit,
 * divider, a Java runtime table and buttons. It derives fonts and muted colours from the current
 * look-and-feel defaults through the label, text and blend helpers, and AppMark paints the logo.
 */
package prlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Modeless information dialog.
 */
public class AboutDialog extends JDialog {

    private static final long serialVersionUID = 199620032005001L;

    AboutDialog(MyApp parent) {
        // The false flag makes the dialog modeless, so the main window stays usable while it is
        // shown.
        super(parent, "About PRLG", false);
        // Closing from the title bar only hides the window, the same as the Close button and
        // Escape do, so the instance can be shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setContentPane(createContent(() -> parent.openTheURL("https://prlg.example/"),
                () -> setVisible(false)));
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child holds focus; the action name
        // "close" must match the ActionMap key registered next.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        setResizable(false);
        // Packing before setLocationRelativeTo lets the centring use the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    static JPanel createContent(Runnable openWebsite, Runnable close) {
        Font baseFont = UIManager.getFont("Label.font");
        // Enforces a 13-point minimum: a 12-point default becomes 13, while a 14-point default
        // stays 14.
        Font uiFont = baseFont.deriveFont(Font.PLAIN, Math.max(13f, baseFont.getSize2D()));
        Color textColor = UIManager.getColor("Label.foreground");
        Color panelColor = UIManager.getColor("Panel.background");
        // With black text on a white panel, dimColor is 255 × 0.28 ≈ 71 per channel, a grey for
        // secondary text, and lineColor is 255 × 0.8 = 204, a light rule.
        Color dimColor = blend(textColor, panelColor, 0.72f);
        Color lineColor = blend(textColor, panelColor, 0.20f);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(28, 28, 24, 28));
        // One constraints object is reused for every section; only gridy and insets change between
        // adds, because GridBagLayout keeps its own copy at add time.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;

        JPanel identity = new JPanel(new BorderLayout(20, 0));
        JLabel logo = new JLabel(new AppMark());
        // Top alignment keeps the logo level with the title instead of centring it against the
        // taller text block.
        logo.setVerticalAlignment(SwingConstants.TOP);
        identity.add(logo, BorderLayout.LINE_START);
        JPanel titleBlock = new JPanel();
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        titleBlock.add(label("PRLG", uiFont.deriveFont(Font.BOLD, 32f), textColor));
        titleBlock.add(Box.createVerticalStrut(3));
        titleBlock.add(label("PseudoRandom List Generator", uiFont.deriveFont(16f), textColor));
        titleBlock.add(Box.createVerticalStrut(10));
        titleBlock.add(label("Version " + PRLG.VERSION + "  \u00b7  " + PRLG.DATE, uiFont, dimColor));
        identity.add(titleBlock, BorderLayout.CENTER);
        content.add(identity, c);

        c.gridy = 1;
        c.insets = new Insets(26, 0, 0, 0);
        // A wrapped text area is used instead of a label so the sentence breaks into lines about
        // 43 columns wide.
        JTextArea summary = text("Create pseudorandom stimulus lists for experiments, apply ordering constraints, "
                + "and export presentation orders to text or Excel.", uiFont, 43);
        content.add(summary, c);

        c.gridy = 2;
        c.insets = new Insets(18, 0, 0, 0);
        content.add(label("Developed by Alex Morgan", uiFont, textColor), c);

        c.gridy = 3;
        c.insets = new Insets(24, 0, 22, 0);
        // A one-pixel-high panel painted in lineColor serves as a horizontal rule; the HORIZONTAL
        // fill stretches it across the column.
        JPanel divider = new JPanel();
        divider.setBackground(lineColor);
        divider.setPreferredSize(new Dimension(1, 1));
        content.add(divider, c);

        JPanel javaPanel = new JPanel(new GridBagLayout());
        javaPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(lineColor), "Java runtime",
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                        uiFont.deriveFont(Font.BOLD), textColor),
                BorderFactory.createEmptyBorder(12, 14, 14, 14)));
        // Each row is a name/value pair; the version falls back to java.version when
        // java.runtime.version is not set.
        String[][] rows = {
                {"Version", System.getProperty("java.runtime.version", System.getProperty("java.version"))},
                {"Vendor", System.getProperty("java.vendor")},
                {"Virtual machine", System.getProperty("java.vm.name")},
                {"Platform", System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")"}
        };
        for (int i = 0; i < rows.length; i++) {
            // Each row gets fresh constraints: the name sits in column 0 with a 22-pixel gap to
            // its right, and the value in column 1 takes the spare width.
            GridBagConstraints row = new GridBagConstraints();
            row.gridx = 0;
            row.gridy = i;
            row.anchor = GridBagConstraints.NORTHWEST;
            row.insets = new Insets(0, 0, 10, 22);
            JLabel name = label(rows[i][0], uiFont, dimColor);
            javaPanel.add(name, row);
            row.gridx = 1;
            row.weightx = 1;
            row.fill = GridBagConstraints.HORIZONTAL;
            row.insets = new Insets(0, 0, 10, 0);
            JTextArea value = text(rows[i][1], uiFont, 27);
            // Unlike other text areas from the text helper, values stay focusable so they can be
            // reached by keyboard and their text selected; setLabelFor ties each name to its
            // value.
            value.setFocusable(true);
            name.setLabelFor(value);
            javaPanel.add(value, row);
        }
        GridBagConstraints note = new GridBagConstraints();
        note.gridx = 0;
        // The note sits below the last runtime row and spans both columns.
        note.gridy = rows.length;
        note.gridwidth = 2;
        note.fill = GridBagConstraints.HORIZONTAL;
        note.insets = new Insets(8, 0, 0, 0);
        JTextArea explanation = text("Java runtime used to launch PRLG.", uiFont, 32);
        explanation.setForeground(dimColor);
        javaPanel.add(explanation, note);
        c.gridy = 4;
        c.insets = new Insets(0, 0, 0, 0);
        content.add(javaPanel, c);

        JPanel buttons = new JPanel(new BorderLayout());
        JButton website = new JButton("Website");
        website.setToolTipText("Visit https://prlg.example/");
        website.addActionListener(e -> openWebsite.run());
        buttons.add(website, BorderLayout.LINE_START);
        JButton ok = new JButton("Close");
        ok.addActionListener(e -> close.run());
        buttons.add(ok, BorderLayout.LINE_END);
        c.gridy = 5;
        c.insets = new Insets(22, 0, 0, 0);
        content.add(buttons, c);
        // The default button can be set only once the panel sits in a root pane, so it is set from
        // a hierarchy listener that fires when the panel is added to a window. After that, Enter
        // triggers Close.
        content.addHierarchyListener(event -> {
            JRootPane root = SwingUtilities.getRootPane(content);
            if (root != null) {
                root.setDefaultButton(ok);
            }
        });
        return content;
    }

    /**
     * LEFT_ALIGNMENT is needed because the Y-axis BoxLayout in the title block otherwise aligns
     * children by their own alignment values.
     */
    private static JLabel label(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Makes a read-only, borderless, transparent, word-wrapped text area that looks like a label;
     * width is in columns of the given font.
     */
    private static JTextArea text(String text, Font font, int width) {
        JTextArea area = new JTextArea(text);
        area.setFont(font);
        area.setForeground(UIManager.getColor("Label.foreground"));
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(null);
        area.setColumns(width);
        // Giving the area a definite width before layout lets its preferred height account for the
        // wrapped lines.
        area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);
        return area;
    }

    /**
     * Mixes each RGB channel linearly, so amount 1 returns the foreground and 0 the background.
     * For example, red 0 and 255 at 0.72 gives round(71.4) = 71. The result is always opaque.
     */
    private static Color blend(Color foreground, Color background, float amount) {
        return new Color(
                Math.round(foreground.getRed() * amount + background.getRed() * (1f - amount)),
                Math.round(foreground.getGreen() * amount + background.getGreen() * (1f - amount)),
                Math.round(foreground.getBlue() * amount + background.getBlue() * (1f - amount)));
    }

    /**
     * A fixed 84×84 logo: a rounded dark square holding three rows, each a teal dot followed by a
     * white bar, with the middle bar shorter (25 instead of 32 pixels).
     */
    private static final class AppMark implements Icon {
        @Override
        public int getIconWidth() {
            return 84;
        }

        @Override
        public int getIconHeight() {
            return 84;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Drawing on a copy keeps the translation and antialiasing hint from leaking into the
            // caller's Graphics; the finally block releases it.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(0x25, 0x39, 0x5b));
                g.fillRoundRect(0, 0, 84, 84, 22, 22);
                for (int i = 0; i < 3; i++) {
                    // Rows start at y = 23, 39 and 55, 16 pixels apart.
                    int y0 = 23 + i * 16;
                    g.setColor(new Color(0x6b, 0xd3, 0xc3));
                    g.fillRoundRect(18, y0, 8, 8, 3, 3);
                    g.setColor(Color.WHITE);
                    g.fillRoundRect(34, y0 + 1, i == 1 ? 25 : 32, 6, 3, 3);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
