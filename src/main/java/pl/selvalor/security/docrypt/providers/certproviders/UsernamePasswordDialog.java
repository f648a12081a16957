/*
 * Shows a small Swing dialog that asks for a username and a password, with labels, title and
 * button texts taken from a resource bundle. Each constructor builds the same layout through
 * initComponents: a two-by-two grid of labels and fields above a centred row of OK and Cancel
 * buttons. OK copies the field contents into the username and password fields and closes the
 * dialog. Cancel, the Escape key and the window's close button only close it, so the getters then
 * return null. Callers read getUsername and getPassword after the dialog is hidden, which for a
 * modal dialog is when setVisible(true) returns.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

/**
 * A dialog for entering a username and a password.
 */
public class UsernamePasswordDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String CANCEL_KEY = "CANCEL_KEY";

	/**
	 * Shared by all instances and read by the two-argument constructors before super runs, which
	 * is why it is static; a missing bundle or key throws MissingResourceException.
	 */
	private static ResourceBundle m_res = ResourceBundle
			.getBundle("pl/selvalor/security/docrypt/providers/certproviders/resources");

	static {
		try {
			// Runs once, when the class is loaded, and changes the look and feel for every Swing
			// component created afterwards in the application. If the platform look and feel
			// cannot be set, the exceptions are dropped and the current one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException ex) {
		} catch (InstantiationException ex) {
		} catch (IllegalAccessException ex) {
		} catch (UnsupportedLookAndFeelException ex) {
		}
	}

	/* Controls */
	private JPanel m_jpPassword;
	private JLabel m_jlUsername;
	private JTextField m_jtfUsername;
	private JLabel m_jlPassword;
	private JPasswordField m_jpfPassword;
	private JPanel m_jpButtons;
	private JButton m_jbOK;
	private JButton m_jbCancel;

	private char[] m_cPassword;
	/**
	 * Both stay null until OK is pressed, since Cancel, Escape and window closing go straight to
	 * closeDialog.
	 */
	private String username;
	private String password;

	public UsernamePasswordDialog(JFrame parent, boolean bModal) {
		// The title is looked up in the bundle before the dialog object exists.
		this(parent, m_res.getString("UsernamePasswordDialog.Title"), bModal);
	}

	public UsernamePasswordDialog(JFrame parent, String sTitle, boolean bModal) {
		super(parent, sTitle, bModal);
		initComponents();
	}

	public UsernamePasswordDialog(JDialog parent, boolean bModal) {
		this(parent, m_res.getString("UsernamePasswordDialog.Title"), bModal);
	}

	public UsernamePasswordDialog(JDialog parent, String sTitle, boolean bModal) {
		super(parent, sTitle, bModal);
		initComponents();
	}

	public String getPassword() {
		return password;
	}

	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());

		m_jlUsername = new JLabel(m_res.getString("UsernamePasswordDialog.m_jlUsername.text"));
		m_jlPassword = new JLabel(m_res.getString("UsernamePasswordDialog.m_jlPassword.text"));

		// 15 is a column count, which sets the preferred width that pack uses.
		m_jtfUsername = new JTextField(15);

		m_jpfPassword = new JPasswordField(15);

		m_jbOK = new JButton(m_res.getString("UsernamePasswordDialog.m_jbOK.text"));
		m_jbOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okPressed();
			}
		});

		m_jbCancel = new JButton(m_res.getString("UsernamePasswordDialog.m_jbCancel.text"));
		m_jbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelPressed();
			}
		});
		/* Enable ESC key to dismiss dialog */
		m_jbCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_KEY);

		// The input map entry only maps Escape to CANCEL_KEY; this action map entry is what runs.
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is inside the dialog.
		m_jbCancel.getActionMap().put(CANCEL_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				cancelPressed();
			}
		});

		// Two rows and two columns with 5-pixel gaps. Components fill row by row, so the add order
		// gives a label followed by its field on each row.
		m_jpPassword = new JPanel(new GridLayout(2, 2, 5, 5));
		m_jpPassword.add(m_jlUsername);
		m_jpPassword.add(m_jtfUsername);
		m_jpPassword.add(m_jlPassword);
		m_jpPassword.add(m_jpfPassword);
		m_jpPassword.setBorder(new EmptyBorder(5, 5, 5, 5));

		m_jpButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		m_jpButtons.add(m_jbOK);
		m_jpButtons.add(m_jbCancel);

		getContentPane().add(m_jpPassword, BorderLayout.CENTER);
		getContentPane().add(m_jpButtons, BorderLayout.SOUTH);

		// Makes the title-bar close button behave like Cancel: the dialog is hidden and disposed
		// without storing the input.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

		setResizable(false);
		// Enter in either field fires OK, which stores whatever has been typed, including empty
		// strings.
		getRootPane().setDefaultButton(m_jbOK);

		// Sizes the window to its preferred layout; because it is not resizable, that size stays
		// fixed.
		pack();
	}

	private boolean checkPassword() {
		String sFirstPassword = new String(m_jtfUsername.getText());
		String sConfirmPassword = new String(m_jpfPassword.getPassword());

		if (sFirstPassword.equals(sConfirmPassword)) {
			m_cPassword = sFirstPassword.toCharArray();
			return true;
		}
		JOptionPane.showMessageDialog(this, m_res.getString("PasswordsNoMatch.message"),
				getTitle(), JOptionPane.WARNING_MESSAGE);
		return false;
	}

	/**
	 * The user pressed OK. Store the entered username and password. Dismiss the dialog.
	 */
	private void okPressed() {
		username = m_jtfUsername.getText();
		// JPasswordField hands out a char array, which is turned into a String here so getPassword
		// can return it.
		password = new String(m_jpfPassword.getPassword());
		closeDialog();
	}

	private void cancelPressed() {
		closeDialog();
	}

	private void closeDialog() {
		setVisible(false);
		// Releases the window's native resources; the stored username and password stay readable
		// afterwards.
		dispose();
	}

	public String getUsername() {
		return username;
	}
}
