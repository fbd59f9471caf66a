/*
 * Test program's window. With four arguments it registers the app server with the gate at the
 * given host and port. Otherwise it reports the saved channel URL and calls initAppServer to start
 * from the saved registration. The constructor installs the window as the AppServerManager
 * register-result listener before main issues either call, so the call's results reach the label.
 * showResult queues each label update on the Swing event thread, so it can be called from any
 * thread. The button opens a new MiceTestDialog owned by this window on every press.
 */
package test;

import com.miledor.minerva.appserver.AppServerManager;
import com.miledor.minerva.appserver.AppServerRegisterResultListener;
import com.miledor.minerva.appserver.data.DataManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import test.micesoft.MiceTestDialog;

/**
 * 테스트 프로그램의 창. 인자 "serviceId regName gateHost gatePort"가 있으면 게이트 서버에 등록하고,
 * 없으면 저장된 등록으로 채널을 연결한다. 버튼은 스트레스 테스트 창을 연다.
 */
public class ServerView extends JFrame implements ActionListener, AppServerRegisterResultListener {

	private static final long serialVersionUID = 1L;

	private JLabel mResultLbl;
	private JButton mStressTestBtn;

	public ServerView() {
		super("App Server");

		AppServerManager.getInstance().setRegisterResultListener(this);

		mResultLbl = new JLabel(" ");
		getContentPane().add(mResultLbl, BorderLayout.CENTER);

		mStressTestBtn = new JButton("스트레스 테스트");
		mStressTestBtn.addActionListener(this);
		getContentPane().add(mStressTestBtn, BorderLayout.SOUTH);

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setSize(500, 150);
	}

	public static void main(String[] args) {
		ServerView view = new ServerView();
		view.setVisible(true);

		AppServerManager serverMgr = AppServerManager.getInstance();
		if (args.length >= 4) {
			view.showResult("등록 요청: " + args[2] + ":" + args[3]);
			// args[0] is the service id and args[1] the registration name. Integer.parseInt throws
			// NumberFormatException on a non-numeric port, ending main after the label already
			// shows the request but before anything is sent.
			serverMgr.registerAppServer(args[0], args[1], args[2], Integer.parseInt(args[3]));
		} else {
			String channelUrl = DataManager.getInstance().getChannelUrl();
			// A null channel URL means nothing was saved; initAppServer is still called in that
			// case.
			view.showResult(channelUrl == null ? "등록되지 않은 서버입니다" : "저장된 채널에 연결: " + channelUrl);
			serverMgr.initAppServer();
		}
	}

	void showResult(String text) {
		SwingUtilities.invokeLater(() -> mResultLbl.setText(text));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each press creates a fresh dialog and earlier ones stay open; MiceTestDialogTest checks
		// this by counting two visible owned dialogs.
		new MiceTestDialog(this).setVisible(true);
	}

	@Override
	public void onRegisterResult(int resultCode, String resultMsg, String serverRegId, String requestId) {
		showResult(resultMsg);
	}

	@Override
	public void onUnregisterResult(int resultCode, String resultMsg, String requestId) {
		showResult(resultMsg);
	}
}
