/*
 * Shows a five-entry local high-score board, lets a player whose score makes the board type a name
 * and store it, and talks to a score server by HTTP POST. submitScore and showScores set the
 * starting state, start a thread on run and make this canvas current. The thread repaints about
 * every 100 ms, acts on the key and pointer values that keyPressed and pointerPressed leave in
 * fields, and moves state among 0 (local board), 1 (name entry), 2 (upload), 3 (query only) and 4
 * (server reply). The board and the player's name live in the record store score_send; the
 * constructor loads it and a confirmed name rewrites it.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ResultScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * Height in pixels of one board row; each row box is drawn rowHeight-4 tall, which leaves a
	 * 4-pixel gap between rows.
	 */
	public int rowHeight = 40;

	public String scoreSubmitPath="/scoreuppost/recvGS.aspx";
	public String signupPath="/scoreuppost/signup.aspx";
	public String chartPath="/scoreuppost/chart.aspx";
	/**
	 * True when resp holds a parsed chart, drawn as rows in state 4; false when resp holds plain
	 * lines such as the connection-failure message.
	 */
	public boolean showOnline=false;
	public InputStream is;
	public HttpConnection hc;

	public Display display;
	public Displayable hostScreen;

	public TextField textName;
	/**
	 * Index of the last chart row in resp, not a row count: rows take three tokens each, so six
	 * tokens give 1, and rows 0 and 1 are drawn.
	 */
	public int msgCount=5;
	public String playerName;
	public String playerPass="123456";
	public int gameId;
	public int playerScore;
	public String sendStr;
	public boolean running=true;

	public int w;
	public int h;
	/**
	 * 1-based place the new score takes on the board; names.length+1 (6) means it beats no entry.
	 */
	public int ins;
	public int layoutOffset=0;
	public int color1=0xCBD8F2;
	public int recordNumber=5;
	public int rankShown=5;
	/**
	 * Board entries in rank order; the scores are decimal strings that submitScore parses and
	 * compares as ints.
	 */
	public String names[]=new String[recordNumber];
	public String scores[]=new String[recordNumber];
	public Command ok = new Command("确定", Command.BACK, 1);
	public Command exit = new Command("取消", Command.BACK, 1);
	public Form form;
	public String[] resp;
	/**
	 * The state that a confirm in state 4 returns to; every request sets it to 0.
	 */
	public int nextState=0;
	/**
	 * When true, the right button in state 0 uploads before it fetches the chart; a parsed chart
	 * clears it, so a later press only fetches.
	 */
	public boolean isSend=true;
	/**
	 * Last game action and raw key code; run acts on them once and then zeroes them on the same
	 * tick.
	 */
	public int ka;
	public int kc;
	public int x;
	public int y;
	public int page=0;

	/**
	 * Takes only 0 or 1; in state 1 it picks nothing but the fill colour of the name field.
	 */
	public int curGrid=0;
	public int pageIndex=0;
	public int tick=0;
	public int state;

	public ResultScreen(Display d, Displayable self) {
		display = d;
		hostScreen = self;
		setFullScreenMode(true);

		w = getWidth();
		h = getHeight();
		// Rows that fit between the title and the buttons: with h=320, (320-60)/40 gives 6, so all
		// five entries share one page; a very short screen still gets one row.
		page=(h-60)/rowHeight;
		if(page==0)
			page=1;

		try {
			RecordStore rs;
			// Record layout: 1 player name, 2 password, then entry i's name at 3+2i and its score
			// at 4+2i, and last, at 13 (names.length*2+3), a header of byte lengths: name,
			// password, then the name and score length of each entry.
			rs=RecordStore.openRecordStore("score_send",true);
			// An empty store is filled with defaults in exactly that order, so the records get the
			// ids 1 to 13 that the reads and setRecord calls use.
			if(rs.getNumRecords()<=0){
				playerName="YourName";
				byte[] byteData=playerName.getBytes();
				rs.addRecord(byteData,0,byteData.length);
				byteData=playerPass.getBytes();
				rs.addRecord(byteData,0,byteData.length);
				for(int i=0;i<names.length;i++)
					names[i]="empty";
				for(int i=0;i<scores.length;i++)
					scores[i]="0";
				for(int i=0;i<names.length;i++){  
					byteData=names[i].getBytes();
					rs.addRecord(byteData,0,byteData.length);  
					byteData=scores[i].getBytes();
					rs.addRecord(byteData,0,byteData.length);
				}
				byte header[]=new byte[2+names.length*2];
				header[0]=(byte)playerName.length();
				header[1]=(byte)playerPass.length();
				for(int i=0;i<names.length;i++){
					header[2+i*2]=(byte)names[i].length();
					header[2+i*2+1]=(byte)scores[i].length();
				}
				rs.addRecord(header,0,header.length);
			}
			else{
				int i;
				byte[] byteData;

				// Each string read back is cut to the length its header byte stores.
				byte[] header=rs.getRecord(names.length*2+3);
				i=header[0];	//First byte is length
				byteData=rs.getRecord(1);
				playerName=new String(byteData);
				playerName=playerName.substring(0,i);
				byteData=rs.getRecord(2);

				for(i=0;i<names.length;i++){
					byteData=rs.getRecord(3+i*2);
					names[i]=new String(byteData);
					names[i]=names[i].substring(0,header[i*2+2]);
					byteData=rs.getRecord(3+i*2+1);
					scores[i]=new String(byteData);
					scores[i]=scores[i].substring(0,header[i*2+2+1]);
				}
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * Starts the screen after a game: resets paging and state, starts the run thread, finds where
	 * playerScore ranks and opens name entry (state 1) when it makes the board.
	 */
	public final void submitScore(int gameId, int playerScore) {
		curGrid = 0;
		pageIndex = 0;
		tick = 0;
		state = 0;
		this.gameId = gameId;
		this.playerScore = playerScore;
		running = true;
		new Thread(this).start();
		ins=names.length+1;
		// Scans from the bottom up, so ins ends on the highest entry beaten: with scores 500, 400,
		// 300, 200, 100 and a score of 350, ins becomes 5, then 4, then 3, so the score takes
		// third place.
		for (int i =names.length ; i>0; i--) {
			int tmp = Integer.parseInt(scores[i - 1]);
			if (playerScore > tmp)
				ins = i;
		}
		if (ins != names.length+1) {
			state = 1;
			pageIndex = 0;
			isSend=true;
		} else
			state = 0;
		display.setCurrent(this);
	}

	/**
	 * Only stores the tap; on its next tick run tests it against the button areas and then zeroes
	 * it.
	 */
	public final void pointerPressed(int xx, int yy) {
		x=xx;
		y=yy;
	}
	public final void pointerReleased(int xx, int yy) {
	}

	/**
	 * Opens the board for viewing only: with isSend false the right button fetches the chart
	 * without uploading.
	 */
	public final void showScores(int gameXID) {
		gameId = gameXID;
		curGrid = 0;
		pageIndex = 0;
		tick = 0;
		state = 0;
		isSend = false;
		running = true;
		new Thread(this).start();
		display.setCurrent(this);
	}

	/**
	 * Draws the screen for the current state; each tick, run calls repaint and serviceRepaints
	 * before it handles input.
	 */
	public final void paint(Graphics g) {
		g.setColor(131*256*256+150*256+195);
		g.fillRect(0,0,w,h+20);
		g.setColor(0x000000);

		int	ypos;

		switch (state) {//打排名、更新排名和修改姓名
		case 0:
			g.setColor(color1);
			g.drawString("本地积分榜", w/2,  4, Graphics.TOP|Graphics.HCENTER);
			// Draws the rows of page pageIndex: with page 2, page 0 shows entries 1-2, page 1
			// shows entries 3-4, and page 2 shows entry 5.
			for(int i=page*pageIndex; (i<5)&&(i<page*pageIndex+page);i++){
				g.setColor(color1);
				ypos=32+(i-page*pageIndex)*rowHeight;
				g.fillRect(5, ypos, w - 10, rowHeight-4);
				g.setColor(18*65536+44*256+113);
				g.drawRect(5, ypos, w - 10, rowHeight-4);
				g.setColor(0x000000);
				g.drawString(""+(i+1),8,  39+(i - pageIndex * page)*rowHeight, Graphics.TOP|Graphics.LEFT);
				g.setColor(0x000000);
				g.drawString( names[i], w/2+7,  34+(i - pageIndex * page)*rowHeight, Graphics.TOP|Graphics.HCENTER);
				g.drawString(scores[i], w/2+7,  32+rowHeight/2+(i - pageIndex * page)*rowHeight, Graphics.TOP|Graphics.HCENTER);
			}
			// Arrows appear when a page lies above or below; 4/page is the last page index for
			// five entries (0 when all fit), and tick%3 makes the arrows bob by up to two pixels.
			if(pageIndex>0)
				drawArrow(w/2, 23+tick%3, g, true);
			if(pageIndex<4/page)
				drawArrow(w / 2, 20+page*40+16-tick%3, g, false);
	
			if(isSend==true)
				drawButton(w-25, h-22, "上传", true, g);
			else
				drawButton(w-25, h-22, "查看", true, g);
			drawButton(25, h-22, "返回", true, g);
			break;
		case 1:
			g.drawString("高分！", 20,  10, Graphics.TOP|Graphics.LEFT);
			g.drawString("请输入姓名:", 20,  30, Graphics.TOP|Graphics.LEFT);
			if (curGrid == 0) //Text div area
			{
				g.setColor(248*65536+248*256+248);
				g.fillRect(5, 50, w-10, 20);
			}
			else {
				g.setColor(203*65536+216*256+242);
				g.fillRect(5, 50, w-10, 20);
			}

			drawButton(w - 25, h - 22, "确定", true, g);
			drawButton(25, h - 22, "取消", true, g);
			g.setColor(0x000000);
			g.drawString(playerName, w / 2, 50, Graphics.TOP|Graphics.HCENTER);
			break;
		case 2:
			g.drawString("正在上传成绩", w / 2,  h / 2 - 30,Graphics.TOP| Graphics.HCENTER);
			g.drawString("请稍候.....", w / 2,  h / 2,Graphics.TOP| Graphics.HCENTER);
			break;
		case 3:
			g.drawString("正在查询高分", w / 2,  h / 2 - 30,Graphics.TOP| Graphics.HCENTER);
			g.drawString("请稍候.....", w / 2,  h / 2,Graphics.TOP| Graphics.HCENTER);
			break;
		case 4:
			// show the server response or the error message
			if(!showOnline){
				for (int i = 0; i < resp.length; i++) {
					g.drawString(resp[i], w/2+layoutOffset, h / 2 -50+ i * 20,Graphics.TOP| Graphics.HCENTER);
				}
			}
			else{	//显示网络排名
				g.setColor(color1);
				g.drawString("网络积分榜", w/2,  4, Graphics.TOP|Graphics.HCENTER);
				// Same paging over the chart: row i draws resp[3i] to resp[3i+2], and rows run up
				// to msgCount inclusive.
				for(int i=page*pageIndex; (i<msgCount+1)&&(i<page*pageIndex+page);i++){
					g.setColor(color1);
					ypos=32+(i-page*pageIndex)*rowHeight;
					g.fillRect(5, ypos, w - 10, rowHeight-4);
					g.setColor(18*65536+44*256+113);
					g.drawRect(5, ypos, w - 10, rowHeight-4);
					g.setColor(0x000000);
					g.drawString(resp[i*3],8+layoutOffset,  39+(i - pageIndex * page)*rowHeight, Graphics.TOP|Graphics.LEFT);
					g.setColor(0x000000);
					g.drawString( resp[i*3+1],w/2+7+layoutOffset,  34+(i - pageIndex * page)*rowHeight, Graphics.TOP|Graphics.HCENTER);
					g.drawString(resp[i*3+2], w/2+7+layoutOffset,  32+rowHeight/2+(i - pageIndex * page)*rowHeight, Graphics.TOP|Graphics.HCENTER);
				}
				if(pageIndex>0)
					drawArrow(w/2, 23+tick%3, g, true);
				if(pageIndex<msgCount/page)
					drawArrow(w / 2, 20+page*40+16-tick%3, g, false);
			}
			drawButton(w/2, h-22, "确定", true, g);
			break;
		default:
			break;
		}
		g.setColor(18*65536+44*256+113);
		g.drawRect(0, 0, w-1, h-1);
		g.drawRect(1, 1, w-3, h-3);
	}

	/**
	 * Draws a 34x20 button centred on bigX with its label at bigY; the 44x22 touch areas in run
	 * lie around the buttons at these positions.
	 */
	public final void drawButton(int bigX, int bigY, String title, boolean flag, Graphics g) {
		g.setColor(18*65536+44*256+113);
		g.fillRect(bigX-17, bigY-1, 34, 20);
		g.setColor(0xffffff);
		g.drawRect(bigX-17, bigY-2, 34, 20);
		g.drawString(title, bigX, bigY, Graphics.TOP | Graphics.HCENTER);
	}

	public final void keyPressed(int keyCode) {
		ka=getGameAction(keyCode);
		kc=keyCode;
	}

	/**
	 * Runs while running is true at roughly ten ticks a second; each tick paints first and then
	 * acts on the input stored since the last tick.
	 */
	public final void run() {
		String rd="";
		int oldState=0;
		while (running) {
			tick++;
			// A state change resets paging and field focus, so each new screen starts at its first
			// page.
			if(oldState!=state)
				curGrid=pageIndex=0;
			repaint();
			serviceRepaints();
			oldState=state;
			switch (state) {
			case 0: //RANK
				if (ka==Canvas.UP||inRect(x,y,w/2-4,20,8,8)){
					if(pageIndex>0)
						pageIndex--;
				}
				if (ka==Canvas.DOWN||inRect(x,y,w/2-4,20+page*40+16-5,8,8)){
					if(pageIndex<4/page)
						pageIndex++;
				}
				// to top menu..........
				if (kc == 21 || kc == -21 || inRect(x,y,0,h-22,44,22)) {
					// Ends this loop and gives the display back to the screen that was shown
					// before.
					running = false;
					display.setCurrent(hostScreen);
				}
				// Fire or the right button leads to upload (2) or to query only (3), as isSend
				// decides.
				if (ka == Canvas.FIRE || kc== 22 || kc== -22 || inRect(x,y,w-44,h-22,44,22)) {
					if(isSend==true){
						state = 2;
					} else {
						state = 3;
					}
				}
				break;
			case 1: //new high score: name entry
				if (ka == Canvas.RIGHT)
					curGrid = (curGrid +1) % 2;
				if (ka == Canvas.LEFT)
					curGrid = (curGrid + 1) % 2;
				// Cancel returns to the board without storing the score.
				if (kc == 21 || kc== -21||inRect(x,y,0,h-22,44,22))
					state = 0;
				if (kc == 22 || kc== -22||inRect(x,y,w-44,h-22,44,22)){
					//录入成绩
					//遍历队列，插入当前得分
					for (int i = names.length - 1; i >= ins; i--) {
						// Shifts the entries from place ins down one slot, dropping the last, then
						// writes the new one: ins 3 moves indexes 3 and 2 to 4 and 3 and puts the
						// player at index 2.
						names[i] = names[i - 1];
						scores[i] = scores[i - 1];
					}//for
					names[ins - 1] = playerName;
					scores[ins - 1] = "" + playerScore;
					try {
						RecordStore recordStore;
						// Rewrites all 13 records in the layout the constructor created; setRecord
						// needs those ids to exist already.
						recordStore = RecordStore.openRecordStore("score_send",true);
						byte[] recData=playerName.getBytes();
						recordStore.setRecord(1, recData, 0, recData.length);
						recData=playerPass.getBytes();
						recordStore.setRecord(2, recData, 0, recData.length);
						for (int i = 0; i < names.length; i++) { 
							recData=names[i].getBytes();
							recordStore.setRecord(3+i*2, recData, 0, recData.length);
							recData=scores[i].getBytes();
							recordStore.setRecord(4+i*2, recData, 0, recData.length);
						}//for
						byte header[]=new byte[2+names.length*2];
						header[0]=(byte)playerName.length();
						header[1]=(byte)playerPass.length();
						for(int i=0;i<names.length;i++){
							header[2+i*2]=(byte)names[i].length();
							header[2+i*2+1]=(byte)scores[i].length();
						}//for

						recordStore.setRecord(names.length*2+3, header, 0, header.length);
						recordStore.closeRecordStore();
					} catch (Exception e) {
					}
					state = 0;
				}
				// Fire or a tap on the name field opens a Form whose TextField takes at most 8
				// characters; commandAction receives the Form's commands.
				if (ka == Canvas.FIRE||inRect(x,y,0,50,w,30)){
					textName = new TextField("姓名:", playerName, 8, TextField.ANY);
					form = new Form("输入姓名");
					form.append(textName);
					form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
					form.addCommand(exit);
					form.addCommand(ok);
					display.setCurrent(form);
					form.setCommandListener(this);
				}
				break;
			case 2:
			case 3:
				String rank = "";
				try {
					// An upload first signs the player up and then sends the score; the reply to
					// the score post is kept as the player's rank.
					if(state==2){
						sendStr = "userName="+playerName+"&userPass="+playerPass;
						postRequest(signupPath, sendStr);
						sendStr = "gameId="+gameId+"&userName="+playerName+"&userPass="+playerPass+"&userScore="+playerScore;
						rank = postRequest(scoreSubmitPath, sendStr);
					}
					sendStr = "gameId="+gameId+"&top="+rankShown;
					rd = postRequest(chartPath, sendStr);
					// Room for 20 tokens: five chart rows of three, plus the rank row added after
					// them.
					resp = new String[rankShown*4];
					int index = 0, i = 0;
					i = rd.indexOf(' ');
					if(rd.length() >= 3){
						i = rd.indexOf(' ');
						// Splits the reply on spaces into resp, keeping a token only when a space
						// ends it; index stops on the last kept token, so '1 a 100 2 b 90 ' fills
						// resp[0..5], leaves index 5 and gives msgCount 1.
						while(true){
							if(i>rd.length()-1)break;
							resp[index] = rd.substring(0,i);
							rd = rd.substring(i+1);
							i = rd.indexOf(' ');
							if(i==-1)break;
							index++;
						}
						isSend=false;
						msgCount=index/3;
						if(state==2){
							msgCount++;
							resp[msgCount*3]="";
							resp[msgCount*3+1]="您的排名：";
							resp[msgCount*3+2]="第 "+rank;
						}

					}
					else{
						// A reply shorter than three characters means no chart: a single row shows
						// a notice instead.
						msgCount=0;
						resp[0]=" ";
						resp[1]="目前没有玩家";
						resp[2]="上传过成绩.";
						
					}
					showOnline=true;
				} catch (Exception e) {
					// Any failure in the requests or the parsing shows a three-line message that
					// is drawn as plain text.
					resp = new String[3];
					resp[0] = "网络连接失败";
					resp[1] = "请检查手机设";
					resp[2] = "置，然后再试！";
					showOnline=false;
					System.out.println(e);
				}
				state = 4;
				nextState=0;
				break;
			case 4: //return
				// Confirm, or a tap on the middle button area, returns to nextState.
				if (ka == Canvas.FIRE || kc== 22 || kc== -22 || inRect(x,y,w/2-25,h-25,50, 25)) {
					state = nextState;
				}
				if (ka==Canvas.UP||inRect(x,y,w/2-4,20,8,8)){
					if(pageIndex>0)
						pageIndex--;
				}
				if (ka==Canvas.DOWN||inRect(x,y,w/2-4,20+page*40+16-5,8,8)){
					if(pageIndex<msgCount/page)
						pageIndex++;
				}
				break;
			default:
				break;
			}//switch
			// Clearing the inputs each tick makes each press act once; a cleared tap at 0,0 never
			// counts, because inRect excludes edges.
			x=0;
			y=0;
			ka=0;
			kc=0;
			try{
				Thread.sleep(100);
			}
			catch(Exception ee){}
		}
		running = true;
	}//run

	/**
	 * Posts a form-encoded body to sURL and returns the whole reply as a string; it blocks the run
	 * thread until it is done, and any connection or stream error goes to the caller.
	 */
	public final String postRequest(String sURL, String body)
	throws Exception {
		// requests go through the WAP gateway, or the one the gts.scoreserver property names; the
		// real host is given in X-Online-Host
		String gateway = System.getProperty("gts.scoreserver");
		String url = (gateway == null ? "http://10.0.0.172:80" : gateway)+sURL;
		hc = (HttpConnection) Connector.open(url);
		hc.setRequestMethod(HttpConnection.POST);
		hc.setRequestProperty("X-Online-Host", "www.scoreserver.example:80");
		hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		hc.setRequestProperty("Connection", "close");
		hc.setRequestProperty("Pragma", "no-cache");
		OutputStream os = null;

		try {
			os=hc.openOutputStream();
			os.write(body.getBytes());
			is = hc.openInputStream();
			int ch;
			String str = null;
			byte[] b = new byte[1000];
			int i = 0;
			// Reads byte by byte into a buffer that doubles when full: a 1500-byte reply grows it
			// from 1000 to 2000 bytes once.
			while (-1 != (ch = is.read())) {
				if (i == b.length) {
					byte[] grown = new byte[i * 2];
					System.arraycopy(b, 0, grown, 0, i);
					b = grown;
				}
				b[i] = (byte) ch;
				i++;
			}
			// Copies exactly the bytes read, which are then decoded with the platform's default
			// encoding.
			byte[] b1 = new byte[i];
			for (i = 0; i < b1.length; i++) {
				b1[i] = b[i];
			}

			str = new String(b1);
			str = str.substring(0,b1.length);
			return (str);
		} finally {
			// Each request releases its streams and connection, on errors too.
			if (os != null) os.close();
			if (is != null) is.close();
			is = null;
			hc.close();
			hc = null;
		}
	}//postRequest

	/**
	 * Accepts only non-empty names made of ASCII letters and digits: 'ab12' passes, while 'ab_1'
	 * fails at '_'; on failure an Alert shows for two seconds before the display returns to the
	 * form.
	 */
	public final boolean validateName() {
		String string = textName.getString();
		boolean flag = true;
		if (string.length() == 0) {
			flag = false;
		}
		for (int index = 0; index < string.length(); index++) {
			char ch = string.charAt(index);
			if ((ch >= '0' && ch <= '9')||(ch >= 'a' && ch <= 'z')||(ch >= 'A' && ch <= 'Z')) {
			} else {
				flag = false;
			}
		}
		if (!flag) {
			Alert alert;
			alert = new Alert("错误！","用户名只能由英文字母和数字组成，请正确输入您的用户名，然后再试！",
					null, null);
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
		return flag;
	}//validateName

	/**
	 * ok stores the name only after it passes validation, and otherwise leaves the form up for
	 * another try; exit drops the edit. Both return to this canvas, where run keeps ticking.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == ok) {
			if (!validateName())
				return;
			playerName= textName.getString();
			display.setCurrent(this);
			form=null;
		}
		if (c == exit) {
			display.setCurrent(this);
			form=null;
		}
	}

	/**
	 * Draws a triangle four rows high and at most 5 pixels wide with its tip on (x, y), pointing
	 * up when flag is true and down otherwise.
	 */
	public final void drawArrow(int x, int y, Graphics g, boolean flag) {
		if (flag) {
			g.fillRect(x, y, 1, 1);
			g.fillRect(x - 1, y + 1, 3, 1);
			g.fillRect(x - 1, y + 2, 3, 1);
			g.fillRect(x - 2, y + 3, 5, 1);
		} else {
			g.fillRect(x, y, 1, 1);
			g.fillRect(x - 1, y - 1, 3, 1);
			g.fillRect(x - 1, y - 2, 3, 1);
			g.fillRect(x - 2, y - 3, 5, 1);
		}
	}


	/**
	 * Bounds are strict and exclude edges: for an area with x0 0, a tap at x 0 never counts.
	 */
	public final boolean inRect(int x,int y,int x0,int y0,int width,int height){
		if(x>x0&&x<x0+width&&y>y0&&y<y0+height)
			return true;
		else
			return false;
	}
}//class
