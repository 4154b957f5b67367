/*
 * Performs one call to the game's HTTP service and drives the screens shown while it runs. Callers
 * add one or more service steps with addChainStep, open the connection with connect, then execute
 * run, which hands the parameters to a ServiceWorker thread and waits for it. Meanwhile update,
 * paint and handleKeyEvent show a loading Menu while status is below 3 and a message Menu once a
 * failure raises it. Once finished is set, getResult returns the worker's response only if status
 * ended at 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServiceRequest implements Runnable {
    /**
     * Set at the end of run in every path; getResult answers nothing before it.
     */
    public boolean finished;
    /**
     * 2 while running, 0 on success; failures set 4 (exception in run), 5 (worker not in state 2
     * after the wait), 6 (connect failed), 7 (empty response), 8 (nonzero retc) and 9 (quit during
     * the wait).
     */
    public int status; // Request status
    /**
     * Copied from status at the end of update; paint switches on it, so it changes screens only
     * after update has run with the new status.
     */
    private int lastStatus;
    private boolean repaintNeeded;
    public HttpConnection httpConnection;
    public DataOutputStream requestOut;
    public DataInputStream responseIn;
    private Menu loadingScreen;
    public Menu messageScreen;  // 弹出的提示框，用来显示服务器返回的信息，和错误信息
    public int returnCode; // Service request return code
    public ServiceWorker worker;
    /**
     * Fixed by the first addChainStep; it picks the URL and loading text, so later steps travel
     * only in the chain parameter.
     */
    public int requestIndex;
    /**
     * Loading text ids, indexed the same way as serviceNames.
     */
    private int stringIds[];
    /**
     * Room for six chained steps; a seventh addChainStep would overrun the array.
     */
    private String chainNames[];
    private int chainLength; // length of chained request
    /**
     * Parameters of all steps merged; a later step replaces an earlier value with the same key.
     */
    private Hashtable params;
    public static String baseUrl;
    public static Banner banner; // 显示在加载界面上
    public static final String serviceNames[] = { "reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "avatar/getAvatar", "cafe/joinCafe",
            "avatar/createAvatar", "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe",
            "cafe/joinCafe", "misc/getHotChocolate", "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard",
            "account/login", "account/isAccountValidated", "avatar/getAvatar" };

    public ServiceRequest() {
        this.requestIndex = -1;
        this.stringIds = new int[] { 1239, 1240, 1241, 1244, 1246,
                1244, 1244, 1243, 1243, 1245,
                1246, 1244, 1244, 1247, 1247, 1241,
                1241, 1242 };
        this.chainNames = new String[6];
        this.chainLength = 0;
        this.params = new Hashtable();
        String host;
        // Derived only while unset or empty, and left unset when there is no host setting.
        if (baseUrl == null || baseUrl.equals("")) {
            host = Device.getSetting(13);  //服务器服务地址 (httpHost)
            if (host != null) {
                // keep the last two host name parts, without the port
                ServiceWorker.host=host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1).toUpperCase();
                // E.g. a.b.c:80 keeps the text after the second-to-last dot, B.C:80 after
                // uppercasing, then B.C once the port is cut; with no dot both lastIndexOf calls
                // give -1 and the whole string is kept.
                if (ServiceWorker.host.indexOf(':') > -1) {ServiceWorker.host = ServiceWorker.host.substring(0, ServiceWorker.host.indexOf(':'));}
                baseUrl = host + "services/adapter/" + "1052" + "/";
            }
        }
    }

	// 往requestChain里追加服务
    public final void addChainStep(int requestIndex, Hashtable params) {
        if (this.requestIndex == -1) {
            this.requestIndex = requestIndex;
        }
        this.chainNames[this.chainLength] = serviceNames[requestIndex];
        this.chainLength++;
        if (params != null) {
	        java.util.Enumeration keys = params.keys();
	        while (keys.hasMoreElements()) {
	            String key = (String) keys.nextElement();
	            this.params.put(key, params.get(key));
	        }
        }
    }

	// Initialize before posting request
    public final int connect() {
        try {

            // Only the first step's service is opened; further steps ride in the body built by
            // buildParams.
            String str = baseUrl + serviceNames[this.requestIndex];
            this.httpConnection = (HttpConnection) Connector.open(str);

            this.worker = new ServiceWorker(this.httpConnection, this.requestOut, this.responseIn);

            // Success shows this service's loading screen and returns 0; every failure returns -1
            // with status 6 and a message screen.
            showLoading(null, Device.getString(this.stringIds[this.requestIndex]));

            return 0;

        } catch (SecurityException e) {

            showMessage(1184, Device.getString(1185));
            this.status = 6;

        } catch (ConnectionNotFoundException e2) {

            reportFailure();
            this.status = 6;
            showMessage(1184, Device.getString(1187));

        } catch (Exception e) {

            reportFailure();
            this.status = 6;
            showMessage(1184, Device.getString(1187));

        }
        return -1;
    }

	// Initialize and post request
    public final synchronized void run() {
        try {
            this.status = 2; // 正在接收数据
            Hashtable ht = buildParams(); // 从chain中整理出请求数据，等待发送至服务器
            // With a single step the table is this.params itself, so these keys are also stored
            // there.
            ht.put("cid", new Integer(ServiceWorker.clientId));
            ht.put("did", new Integer(ServiceWorker.deviceId));
            ht.put("aid", new Integer(ServiceWorker.appId));
            ht.put("ver", MainMidlet.getInstance().getAppProperty("MIDlet-Version"));
            this.worker.setRequestData(ht);
            new Thread(this.worker).start();
            // Polls every 50 ms until the worker leaves state 0, then waits in one-second ticks
            // for at most 35 seconds.
            while (this.worker.state == 0) {
                Thread.sleep(50); // Sleep until worker's state changed
            }
            for (int i = 0; i < 35; i++) { // Sleep again to receive response fully
                Thread.sleep(1000);
                // Quit cancels the worker and clears the flag so it acts once; an avatar update
                // also requests a return to the menu.
                if (DCLasso.quitFlag) { // User pressed exit button
                    this.status = 9;
                    this.worker.cancel();
                    showMessage(1184, Device.getString(1056));
                    DCLasso.quitFlag = false;
                    if (this.requestIndex == 7) { // If request avatar/updateAvatar
                        DCLasso.returnToMenu = true;
                    }
                    break;
                }
                if (this.worker.state == 2 || this.worker.state == 3) {
                    break;
                }
            }
            // Worker state 3 or a timeout fails with status 5 unless the request was already
            // cancelled.
            if (this.worker.state != 2 && this.status != 9) {
                reportFailure();
                this.status = 5;
                this.worker.cancel();
                showMessage(1184, Device.getString(1187));

            } else if (this.status != 9) { // not cancelled
                Hashtable response;
    	        // An empty response fails with status 7; a nonzero retc fails with status 8 and
    	        // shows the server's msg, or an empty text without one. A response lacking retc
    	        // counts as success.
    	        if ((response = this.worker.getResponse()).size() <= 0) {
    	            reportFailure();
    	            this.status = 7;
    	            showMessage(1184, Device.getString(1187));
    	            this.worker=null;
    	        } else if (response.containsKey("retc")) {
    	            this.returnCode = ((Integer) response.get("retc")).intValue();
    	            if (this.returnCode != 0) {
    	                this.status = 8;
    	                DCLasso.returnToMenu = true;
    	                String err = "";
    	                if (response.containsKey("msg")) {
    	                    err = err + ((String) response.get("msg")); //error message from server
    	                }
    	                showMessage(1184, err);
    	            }
    	        }
            }
            
        } catch (Exception e) {
            reportFailure();
            this.status = 4;
            showMessage(1184, Device.getString(1187));

        }
        // Status still 2 means no branch reported a failure; login mode 0 then becomes 2, while
        // reportFailure would make it 1.
        if (this.status == 2) {
            this.status = 0;
            if(DCLasso.loginMode == 0) DCLasso.loginMode = 2;

        }
        this.finished = true;
    }

	// 从chain中整理出请求数据，等待发送至服务器
    private Hashtable buildParams() {
        Hashtable map = new Hashtable();
        // Several steps send a chain array of slash-prefixed names plus a copy of the parameters,
        // e.g. steps 1 and 3 give /account/login and /avatar/getAvatar; one step sends the table
        // unchanged.
        if (this.chainLength > 1) {
            String[] chain = new String[this.chainLength];
            for (int i = 0; i < this.chainLength; i++) {
                chain[i] = "/" + this.chainNames[i];
            }
            map.put("*chain*", chain);
            java.util.Enumeration keys = this.params.keys();
            while (keys.hasMoreElements()) {
	            String key = (String) keys.nextElement();
	            map.put(key, this.params.get(key));
            }
        } else {map = this.params;}
        return map;
    }

	public final Hashtable getResult() {
        if (this.status != 0 || !this.finished) {
            return null;
        }
        return this.worker.getResponse();
    }

	// 弹出的提示框，用来显示服务器返回的信息，和错误信息
    public final void showMessage(int statusMessage, String message) {
        // Makes the next paint call show() once on the new screen before painting it.
        this.repaintNeeded = true;
        this.messageScreen = null;
        this.messageScreen = new Menu();
        this.messageScreen.setLayout(2, 2, 0);
        // -1 gives a message without a title.
        if (statusMessage != -1) {
            this.messageScreen.setTitle(Device.getString(statusMessage), null, 1);
        }
        this.messageScreen.addItem(0, 1, message, (Image[]) null, 0);
        this.messageScreen.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
        this.messageScreen.setKey(1, 0);
    }

	public static void setBanner(Banner banner) {
        ServiceRequest.banner = banner;
    }
    private void showLoading(String title, String loadingInfo) {
        this.loadingScreen = null;
        this.loadingScreen = new Menu();
        this.loadingScreen.setLayout(2, 2, 3);
        if (title != null && title != "") {
            this.loadingScreen.setTitle(title, null, 1);
        }
        if (banner != null) {
            this.loadingScreen.addItem(0, 1, null, banner, 0);
        }
        this.loadingScreen.addItem(1, 1, loadingInfo, (Image[]) null, 0);
        this.loadingScreen.setSize(Device.getWidth(), Device.getHeight());
        this.loadingScreen.setKey(11, 1);
        this.loadingScreen.show();
    }
    public final void paint(Graphics g) {
        int left;
        int top;
        // Below 3 the loading screen fills the display; otherwise the message is centered in a
        // frame of GameMenu's size.
        if (this.lastStatus < 3) {
            this.loadingScreen.paint(g, 0, 0);
            return;
        }
        left = (Device.getWidth() - GameMenu.screenWidth) / 2;
        top = (Device.getHeight() - GameMenu.screenHeight) / 2;
        GameEngine.drawFrame(g, left, top, GameMenu.screenWidth, GameMenu.screenHeight);
        Menu.drawPanel(g, left, top, this.messageScreen.width, this.messageScreen.height, 10397814, 12632627, 4);
        if (this.repaintNeeded) {
            this.messageScreen.show();
            this.repaintNeeded = false;
        }
        this.messageScreen.paint(g, left, top);
    }

	public final void update(int input) {
        // Status 0 and 2 both keep the loading screen; the message screen takes over from 3 up.
        if (this.status < 3) {
            this.loadingScreen.update(input);
        } else {
            this.messageScreen.update(input);
        }
        this.lastStatus = this.status;
    }

	public final void handleKeyEvent(int key, int action) {
        if (this.status < 3) {
            this.loadingScreen.handleEvent(key, action);
        } else {
            this.messageScreen.handleEvent(key, action);
        }
    }

	public final void setStatus(int statusCode, int returnCode) {
        this.status = statusCode;
        this.returnCode = returnCode;
    }
    public static void reportFailure() {
        // A failure while loginMode is 0 only sets it to 1; once loginMode is nonzero, a failure
        // requests a return to the menu.
        if (DCLasso.loginMode != 0) {
            DCLasso.returnToMenu = true;
        } else {
            DCLasso.loginMode = 1;
        }
    }
}
