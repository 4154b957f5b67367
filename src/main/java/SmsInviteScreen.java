import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

//SMS邀请
public final class SmsInviteScreen implements CommandListener, Runnable {
	private static int state = 0; // 0 = init, 1 = user adding phone number, 2 =
									// sending, 3 = sent, 4 = send failed,
									// 5 = no phone number, -1 = cancelled
	private static Menu[] screens;
	private static Menu currentScreen;
	private static String phoneNumber;
	private static String messageText;
	private static String menuTitle;
	private static Form form;
	private static TextField phoneField;
	private static Command sendCommand;
	private static Command cancelCommand;
	private static SmsInviteScreen instance;
	private static MessageConnection connection;

	public static void setMenuTitle(String title) {
		menuTitle = title;
	}

	// 邀请时要发的短信的内容
	public static void setMessageText(String msg) {
		messageText = msg;
	}

	/**
	 * Returns 0 while running, 1 when the SMS was sent, and 2 when it was declined, cancelled or
	 * failed. Any result other than 0 resets all fields.
	 */
	public static int update(int input) {
		MainMidlet.refreshBacklight();
		int result = 0;

		if (state == -1) {
			// the phone number form was cancelled
			reset();
			return 2;
		}

		if (screens == null) {
			initScreens();
		}

		// While the form is up, currentScreen stays null, so paint and keys do nothing here. After
		// send, state 2 first shows screens[2]; only the next call sends.
		if (currentScreen == null || currentScreen != screens[state]) {
			// load screens as needed
			if (state == 1) {
				// Popup a text box so user can enter phone number
				if (currentScreen != null) {
					// make sure this is only done the first time screen 1
					// is
					// loaded
					currentScreen = null;
					Device.clearCommands();
					Device.setActive(false);

					phoneField = new TextField(
							Device.getString(1034),
							"", 15, TextField.PHONENUMBER);
					form = new Form(Device.getString(1035));
					form.append(phoneField);
					form.append(messageText);

					sendCommand = new Command(
							Device.getString(1025), Command.SCREEN, 0);
					form.addCommand(sendCommand);

					cancelCommand = new Command(
							Device.getString(1017), Command.BACK, 0);
					form.addCommand(cancelCommand);

					if (instance == null) {
						instance = new SmsInviteScreen();
					}

					form.setCommandListener(instance);
					MainMidlet.setDisplay(form);
				}
			} else {
				// load normal menus
				currentScreen = screens[state];
				currentScreen.show();
			}
		} else if (state == 2) {
			// send the SMS to the entered number
			try {
				phoneNumber = phoneField.getString();
				if (phoneNumber != null && !phoneNumber.equals("")) {
					Device.repaintNow();
					// The send blocks the calling thread until it returns or throws.
					connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
					TextMessage message = (TextMessage) connection.newMessage("text");
					message.setAddress("sms://" + phoneNumber);
					message.setPayloadText(messageText);
					connection.send(message);
					state = 3;
				} else {
					state = 5;
				}
			} catch (Exception e) {
				state = 4;
			} finally {
				try {
					// When no connection was opened, connection is null and the exception from
					// close is ignored.
					connection.close();
					connection = null;
				} catch (Exception e) {
				}
			}
		} else {
			// found a menu selection on the current screen
			int[] rt = currentScreen.update(input);
			if (rt != null) {
				if (state == 0) {
					// On the title screen, right key 5 declines. Any other selection moves on to
					// number entry.
					if (rt[1] == 5) {
						result = 2;
					} else {
						state = 1;
					}
				}

				if (state == 3) {
					// go back with a 1 (message sent)
					result = 1;
				}

				if (state == 4) {
					// go back with a 2; unable to send SMS
					result = 2;
				}

				// screens[5] is current, so the next call builds a new form.
				if (state == 5) {
					// No phone number was entered
					state = 1;
				}
			}
		}

		if (result != 0) {
			reset();
		}

		return result;
	}

	private static void initScreens() {
		// use the default title when none was set
		if (menuTitle == null) {
			menuTitle = Device.getString(1033);
		}

		// List: 0 = title, 1 = adding text, 2 = sending, 3 = success, 4 =
		// error, 5 = no phone entered
		screens = new Menu[6];

		// Screen 1 has no text and is never shown, since state 1 uses the form instead.
		for (int i = 0; i < 6; ++i) {
			String text = null;
			int lsoft = -1;
			int rsoft = -1;

			if (i == 0) {
				text = menuTitle;
				lsoft = 1;
				rsoft = 5;
			}

			if (i == 2) {
				text = Device.getString(1036);
			}

			if (i == 3) {
				text = Device.getString(1037);
				lsoft = 1;
			}

			if (i == 4) {
				text = Device.getString(1039);
				lsoft = 1;
			}

			if (i == 5) {
				text = Device.getString(1038);
				lsoft = 1;
			}

			screens[i] = GameCore.getInstance().createPanel();
			screens[i].setLayout(1, 1, 0);
			screens[i].setTitle(
					Device.getString(1035),
					null, 1);
			screens[i].addItem(0, 1, text, (Image[]) null, 0);
			screens[i].setSize(Device.getWidth(), Device.getHeight());
			if (lsoft != -1) {
				screens[i].setKey(lsoft, 0);
			}
			if (rsoft != -1) {
				screens[i].setKey(rsoft, 1);
			}
		}
	}

	public static void paint(Graphics g) {
		if (currentScreen != null) {
			currentScreen.paint(g, 0, 0);
		}
	}

	public static void handleKeyEvent(int key, int action) {
		if (currentScreen != null) {
			currentScreen.handleEvent(key, action);
		}
	}

	private static void reset() {
		// clear all fields - may help gc
		Device.clearCommands();
		state = 0;
		screens = null;
		currentScreen = null;
		messageText = null;
		menuTitle = null;
		sendCommand = null;
		cancelCommand = null;
		form = null;
		phoneField = null;
		instance = null;
	}

	// We use a text box to enter the phone number.
	// From the text box, we move back to the screens.
	// The Form is just a way to get input from the user.
	// We use the screen state variable to figure out how to handle when a
	// command is received.
	public final void commandAction(Command c, Displayable d) {
		// Commands are ignored outside state 1. setActive(true) undoes setActive(false) from when
		// the form was shown.
		if (state == 1) {
			if (c == sendCommand) {
				state = 2;
			} else {
				// The cancel command or any other command
				state = -1;
			}
			Device.setActive(true);
		}
	}

	// does nothing
	public final void run() {
		return;
	}
}
