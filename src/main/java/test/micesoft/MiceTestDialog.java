/*
 * A Swing dialog that stress-tests multicast custom pushes through AppServerManager, using sample
 * messages held by AppData. The Insert button runs a thread that adds the requested numbers of
 * Android and iOS sample messages. The Send button starts a reader thread that keeps pulling
 * unsent messages and sends each to its one device, plus a thread that prints AppData's counters
 * every second. Each send records its request id and message in mRequestMsgHash under mMsgApiLock.
 * The multicast custom-push result callback removes that entry, stamps the message, keeps it by
 * server message id, and enqueues it on MsgStateHandler's queue. Stop interrupts the two sending
 * threads and zeroes the counters.
 */
package test.micesoft;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.appserver.AppServerManager;
import com.miledor.minerva.appserver.MessageListener;
import com.miledor.minerva.appserver.util.Logger;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

import test.ServerView;
import test.micesoft.data.AppData;
import test.micesoft.handler.MsgStateHandler;
import test.micesoft.handler.MsgStateQue;

public class MiceTestDialog extends JDialog implements ActionListener, MessageListener {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "MiceTestDialog";

	/**
	 * One sample message row: mMsgData holds JSON text that is parsed before sending, and
	 * mRoDeviceId is its single target device.
	 */
	public static class SampleMsg {

		public String mMsgId;
		public String mMsgData;
		public long mInsertTime;
		public String mRoDeviceId;
		public int mOs;
		public long mSendTime;
		public String mRoMsgId;
		public int mRoState;
		public int mMiceState;
		public long mRoNotiTime;
		public long mRoReadTime;
	}

    /**
     * Reads both counts from the text fields when run starts; a non-numeric entry throws
     * NumberFormatException and ends the thread before anything is inserted.
     */
    class SampleMsgInserter extends Thread {
    	SampleMsgInserter() {
    		super( "SampleMsgInserter" );
    	}

    	/**
    	 * Only sets the interrupt flag; run does not check it itself.
    	 */
    	public void stopT() {
    		this.interrupt();
    	}

    	@Override
    	public void run() {
    		int anSize = Integer.parseInt(mAnNumTxt.getText());
    		int iosSize = Integer.parseInt(mIosNumTxt.getText());

    		AppData appData = AppData.getInstance();
    		appData.insertSampleMsg( anSize, iosSize );
    	}
    }

    class DbReader extends Thread {

    	private static final int UNSENT_MSG_CHECK_INTERVAL = 10;
    	private static final int UNTRACK_MSG_CHECK_INTERVAL = 30;

    	int mCheckCnt;

    	DbReader() {
    		super( "DbReader" );
    	}

    	@Override
    	public void run() {
    		while( !isInterrupted() ) {
    			try {
    				int cnt = 0;
    				// Wraps at 1,000,000 to keep the count bounded. Every pass increments it,
    				// including passes that only sleep.
    				mCheckCnt = (mCheckCnt+1)%1000000;
    				AppData appData = AppData.getInstance();

    				AppServerManager serverMgr = AppServerManager.getInstance();

    				ArrayList<SampleMsg> msgs = null;
    				// The 30 check must come before the 10 check, because every multiple of 30 is
    				// also a multiple of 10. Pass 30 or 60 reads untracked messages, pass 10 or 20
    				// reads all unsent messages, and pass 7 reads only rows newer than the pivot.
    				if( (mCheckCnt%UNTRACK_MSG_CHECK_INTERVAL) == 0 ) {
    					msgs = appData.getUnTrackMsg(); // 보내기는 했으나 아직 tracking 안된것
    				} else if( (mCheckCnt%UNSENT_MSG_CHECK_INTERVAL) == 0) {
    					msgs = appData.getAllUnsentMsg(); // 한번이라도 보내진적 없는것->중간에 오류가 났을때를 위해서
    				} else {
    					long lastInsertTimePivot = appData.getLastInsertTimePivot();
        				msgs = appData.getUnsentMsg( lastInsertTimePivot ); // 새로 db에 들어온것
    				}

    				SampleMsg msg = null;
    				int size = msgs.size();
    				// An empty batch sleeps 5 seconds and skips the 2-second pause at the end.
    				if( size==0 ) {
    					Thread.sleep( 5000 ); // 보낼 것이 없으면 휴식
    					continue;
    				}

    				// Counts rows read, including ones that later fail to send.
    				appData.mReadCnt += size;

    				Map<String, Object> msgJson = null;
    				ArrayList<String> targetDevices = new ArrayList<String>();
    				for( int i=0; i<size; i++ ) {

    					try {
    						msg = msgs.get( i );

    						// A new list for each send: the queued request keeps the list it is given.
    						targetDevices = new ArrayList<String>();
    						targetDevices.add( msg.mRoDeviceId );

    						// Malformed JSON throws here; the catch below logs it, skips the
    						// message, and leaves it uncounted as sent.
    						msgJson = mapper.readValue( msg.mMsgData, new TypeReference<Map<String,Object>>(){} );

    						// The request id is stored under the lock that the result callback takes,
    						// so a result that arrives before the send returns waits for it.
    						synchronized( mMsgApiLock ) {
    							String requestId = serverMgr.sendMulticastCustomPush( msgJson, targetDevices);
    							mRequestMsgHash.put( requestId, msg );
    						}

    						appData.mSentCnt ++;

    						// Moves the pivot to the newest insert time sent, so the next ordinary
    						// pass asks only for newer rows.
    						if( appData.getLastInsertTimePivot() < msg.mInsertTime ) {
    							appData.setLastInsertTimePivot( msg.mInsertTime )	;
    						}

    						cnt ++;
    						// Pauses 1 ms after every second send to pace the requests.
    						if( (cnt%2) == 0 ) {
    							Thread.sleep( 1 );
    						}
    					} catch (InterruptedException e2) {
    						// Stop or Insert ends the reader, also in the middle of a batch.
    						throw e2;
    					} catch (Exception e2) {

    						e2.printStackTrace();
						}
    				}

    				// Waits 2 seconds between non-empty batches.
    				Thread.sleep( 2000 );

    			} catch(InterruptedException e2) {
    				break;
    			} catch (Exception e) {
    				e.printStackTrace();
    				break;
    			}
    		}

    		Logger.test( "DbReader", "DbReader bye" );
    	}
    }


    /**
     * Prints one status line per tick; mTime counts ticks of about one second, not measured time.
     */
    class MsgStateUpdater extends Thread {

    	MsgStateUpdater() {
    		super( "MsgStateUpdater" );
    	}

    	public void stopT() {
    		this.interrupt();
    	}

    	@Override
    	public void run() {
    		while( !isInterrupted() ) {
				AppData appData = AppData.getInstance();
    			appData.mTime ++;

    			// Example line: "12초   db insert:20 db read:20 msg send:18 msg track:5 msg db
    			// update:3".
    			output( appData.mTime + "초 " + "  db insert:" + appData.mInsertCnt + " db read:" + appData.mReadCnt + " msg send:" + appData.mSentCnt + " msg track:" + appData.mTrackCnt + " msg db update:" + appData.mCommitCnt );

				try {
	    			Thread.sleep( 1000 );
				} catch (InterruptedException e2) {
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
    		}

    		Logger.test( "MsgStateUpdater", "MsgStateUpdater bye" );
    	}
    }

    static ObjectMapper mapper = new ObjectMapper();

    /**
     * mRequestMsgHash maps request ids of sends still awaiting a result to their messages.
     * mHastyCallbackHash keeps results whose request id was not found there.
     */
    Hashtable<String, SampleMsg> mRequestMsgHash = new Hashtable<String, SampleMsg>();
    Hashtable<String, SampleMsg> mHastyCallbackHash = new Hashtable<String, SampleMsg>();
    Object mMsgApiLock = new Object();

    /**
     * Sent messages keyed by the message id the server returned in the result callback.
     */
    Hashtable<String, SampleMsg> mSentMsgHash = new Hashtable<String, SampleMsg>();
    Object mSentMsgHashLock = new Object();

    MsgStateUpdater mMsgStateUpdater;
    SampleMsgInserter mSampleMsgDbInserter;
    DbReader mSampleMsgDbReader;

	private JTextField mAnNumTxt;
	private JTextField mIosNumTxt;

	JTextArea display;

	private JButton mInstBtn;
	private JButton mTestBtn;
	private JButton mCancelBtn;

	public MiceTestDialog(ServerView parent) {

	    // Non-modal, so the parent window stays usable while the test runs.
	    super(parent, "스트레스 테스트", false);

	    MsgStateHandler handler = MsgStateHandler.getInstance();
	    // The handler is started before this dialog registers as listener, because the result
	    // callback enqueues into the handler's queue. A dialog opened again finds it running.
	    if( !handler.isAlive() ) {
	    	handler.start();
	    }

	    AppServerManager serverMgr = AppServerManager.getInstance();
	    // From here on, the manager's send results are delivered to this dialog's listener
	    // methods.
	    serverMgr.setMsgListener( this );
	    setLocationRelativeTo( parent );

	    this.setSize(800, 1000);

	    getContentPane().setLayout(new BorderLayout());
	    JPanel contentPanel = new JPanel();
	    contentPanel.setLayout(new BorderLayout());

	    JPanel northPanel = new JPanel();
	    northPanel.setLayout(new GridLayout(1, 4,20, 10));

	    northPanel.add(new JLabel("안드로이드 발신 메시지"));
	    mAnNumTxt = new JTextField();
	    mAnNumTxt.setText( "10" );
	    northPanel.add(mAnNumTxt);

	    northPanel.add(new JLabel("IOS 발신 메시지"));
	    mIosNumTxt = new JTextField();
	    mIosNumTxt.setText( "10" );
	    northPanel.add(mIosNumTxt);

	    contentPanel.add(northPanel, BorderLayout.NORTH);

	    display = new JTextArea();
	    JScrollPane displayScroll = new JScrollPane(display);
	    DefaultCaret caret = (DefaultCaret)display.getCaret();
	    // ALWAYS_UPDATE keeps the caret at the end, so the area scrolls to each new line.
	    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	    contentPanel.add(displayScroll, BorderLayout.CENTER);

	    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
	    getContentPane().add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));

		mInstBtn = new JButton("메시지 insert");
		buttonPane.add( mInstBtn );

		mTestBtn = new JButton("테스트폰 발신");
		buttonPane.add( mTestBtn );

		mCancelBtn = new JButton("중지");
		buttonPane.add( mCancelBtn );

		getContentPane().add( buttonPane, BorderLayout.SOUTH);

		mInstBtn.addActionListener( this );
		mTestBtn.addActionListener( this );
		mCancelBtn.addActionListener( this );

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}


	@Override
	public void actionPerformed(ActionEvent event) {

		Object src = event.getSource();
		if( src == mInstBtn ) {
			testInsert();
		} else if( src == mTestBtn ) {
			testSend();
		} else if( src == mCancelBtn ) {
			// Nulling the references lets the next Send create fresh threads; the inserter is not
			// touched here.
			if( mMsgStateUpdater != null ) {
				mMsgStateUpdater.interrupt();
				mMsgStateUpdater = null;
			}
			if( mSampleMsgDbReader != null ) {
				mSampleMsgDbReader.interrupt();
				mSampleMsgDbReader = null;
			}

			AppData appData = AppData.getInstance();
			appData.mInsertCnt = 0;
			appData.mTime = 0;
			appData.mReadCnt = 0;
			appData.mSentCnt = 0;
			appData.mTrackCnt = 0;
			appData.mCommitCnt = 0;
		}
	}

	void realSend() {

	}

	public void output( String s ) {
		display.append( s + "\n" );
	}

	/**
	 * Stops the reader and the status thread first, so inserts do not overlap sending. It then
	 * interrupts any previous inserter and starts a new one.
	 */
	void testInsert() {

		AppData appData = AppData.getInstance();
		appData.mInsertCnt = 0;

		output( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" );
		output( "stop previous operation!" );
		if( mMsgStateUpdater != null ) {
			mMsgStateUpdater.interrupt();
			mMsgStateUpdater = null;
		}
		if( mSampleMsgDbReader != null ) {
			mSampleMsgDbReader.interrupt();
			mSampleMsgDbReader = null;
		}

		output( "start sample msg insert operation!" );
		if( mSampleMsgDbInserter != null ) {
			mSampleMsgDbInserter.stopT();
			mSampleMsgDbInserter = null;
		}

		mSampleMsgDbInserter = new SampleMsgInserter();
		mSampleMsgDbInserter.start();
	}

	/**
	 * Threads are created only when their reference is null, so Send while a run is active only
	 * resets the counters.
	 */
	void testSend() {

		AppData appData = AppData.getInstance();
		appData.mTime = 0;
		appData.mReadCnt = 0;

		appData.mSentCnt = 0;
		appData.mTrackCnt = 0;
		appData.mCommitCnt = 0;

		output( ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
		output( "start msg db update operation!" );
	    if( mMsgStateUpdater == null ) {
	    	mMsgStateUpdater = new MsgStateUpdater();
	    	mMsgStateUpdater.start();
	    }

	    output( "start db read operation!" );
	    if( mSampleMsgDbReader == null ) {
	    	mSampleMsgDbReader = new DbReader();
	    	mSampleMsgDbReader.start();
	    }
	}

	@Override
	public void onSendMulticastMsgResult(int resultCode, String resultMsg, String msgId, String requestId) {

	}

	@Override
	public void onSendBroadcastMsgResult(int resultCode, String resultMsg, String msgId, String requestId) {

	}

	@Override
	public void onSendGroupMsgResult(int resultCode, String resultMsg, String msgId, String requestId) {

	}

	@Override
	public void onSendMulticastCustomPushResult(int resultCode,	String resultMsg, String msgId, String requestId) {

		SampleMsg msg = null;
		// Because DbReader holds this lock from the send until it stores the request id, a result
		// arriving early waits here until the entry exists.
		synchronized( mMsgApiLock ) {
			msg = mRequestMsgHash.remove( requestId );
		}
		// No entry means the request was not recorded by this dialog's reader, or was already
		// handled. Its message id and arrival time are kept in mHastyCallbackHash.
		if( msg == null ) {
			// 이 창이 등록하지 않은 요청의 콜백은 따로 보관
			Logger.error( TAG, "mssing callback!!" );
			synchronized( mMsgApiLock ) {
				msg = new SampleMsg();
				msg.mSendTime = System.currentTimeMillis();
				msg.mRoMsgId = msgId;
				mHastyCallbackHash.put( requestId, msg );
			}
			return;
		}

		// mSendTime is when the result arrived, not when sendMulticastCustomPush was called.
		msg.mSendTime = System.currentTimeMillis();
		msg.mRoMsgId = msgId;
		mSentMsgHash.put( msgId, msg );

		// Handed to the MsgStateHandler thread started in the constructor, with type 1 and the
		// message as its argument.
		MsgStateQue.MsgSentMsg sentMsg = new MsgStateQue.MsgSentMsg();
		sentMsg.mType = 1;
		sentMsg.mArgv = msg;

		MsgStateHandler handler = MsgStateHandler.getInstance();
		MsgStateQue q = handler.getMessageQueue();
		q.enque( sentMsg );
	}

	@Override
	public void onSendBroadcastCustomPushResult(int resultCode,
			String resultMsg, String msgId, String requestId) {

	}

	@Override
	public void onSendGroupCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId) {

	}

	@Override
	public void onUpstreamMsgReceived(String sender, long sendTime, String msg) {

	}

}
