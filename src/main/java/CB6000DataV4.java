import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Vector;

/*===================================================================
 * CB6000DataV4 - Version 4 configuration data class (FW 2.0+).
 *              This class consists of several parts, each of which
 *              represent a different class of data or a different
 *              data format associated with the settings on the
 *              CB6000 device.
 *===================================================================
 */
public class CB6000DataV4 extends CB6000Data
{
	//=====================================================================
	//                C O N S T A N T   D E C L A R A T I O N S
	//=====================================================================
	public static final String VERSION_STR = "ver 4  (FW 2.0.0.0+)";
	public static final int CONFIG_LEN = 75460;

	public static final int CHUNK_1_OFFSET = 0xc2;
	public static final int CHUNK_2_OFFSET = 0x100;
	  public static final int KEYPAD_MODE_OFFSET = 0x100;
	public static final int CHUNK_3_OFFSET = 0x106;
	  public static final int SCREEN_MODE_OFFSET = 0x106;
	  public static final int CLOCK_MODE_OFFSET = 0x10a;
	public static final int CHUNK_4_OFFSET = 0x112;
	public static final int CHUNK_5_OFFSET = 0x120;
	public static final int CHUNK_6_OFFSET = 0x9a4;

	public static final int EVNT_TBL_OFFSET = 0x5bc;
	public static final int LINK_TBL_OFFSET = 0x111a4;
	public static final int BTTN_TBL_OFFSET = 0x113a4;

	private static final int KEYPAD_FEEDBACK_FLAG = 0x8000;
	private static final int CLOCK_SHOW_FLAG  = 0x100;
	private static final int CLOCK_24HOUR_FLAG = 0x200;
	private static final int CLOCK_WEEKDAY_FLAG = 0x400;

	private final byte MODE_NONE        =  0;
	private final byte FB_MAIN_SCREEN   =  2;
	private final byte FB_CLOCK_SCREEN  =  5;
	private final byte CLOCK_DFMT_DEFAULT = 12;
	private final int TRACKER_ADDR_LEN = 64;
	private final int TRACKER_PORT_LEN = 20;
	private final int TRACKER_CMD_LEN = 64;
	private final int DFLT_TRACKER_FLAGS = 0xc0;
	private final int DFLT_TRACKER_OFFSETS = 0x907;
	private final int DFLT_TRACKER_TAGINFO = 0x704;
	private final String DFLT_TRACKER_PORT = "7262";
	private final String DFLT_TRACKER_CMD = "#AUD1[\"TRK:\"];";

	private final int MAX_EVENTS = 50;
	private final int MAX_BUTTONS = 40;

	private final int MAX_STATIC_TRG_POS = 2;
	private final int STATIC_LINK_CNT = 2;

	private final int EVNT_ENTRY_LEN = 20;
	private final int LINK_ENTRY_LEN = 2;
	private final int BTTN_ENTRY_LEN = 22;
	private final int BTTN_EVNT_BYTE = 2;
	private final int BTTN_ICON_LEN = 8;
	private final int BTTN_ICON_BYTE = BTTN_EVNT_BYTE + 2;

	/*
	 * Icon name pairs.  The left string is the V2 name and the right
	 *  string is the V4 name; null where there is no counterpart.
	 */
	private final String[][] ButtonMap = {
		{     null, "Amazon"    }, {    null, "Android" },
		{     null, "Apple"     }, {    null, "Beacon"  },
		{     null, "BlueTth"   }, {    null, "Call"    },
		{     null, "Cast"      }, {    null, "Chrome"  },
		{     null, "Connect"   }, {    null, "Game"    },
		{     null, "Help"      }, {    null, "Laptop"  },
		{     null, "Lockdown"  }, {    null, "OK"      },
		{     null, "Skype"     }, {    null, "Tablet"  },
		{     null, "Windows"   }, { "Calendar", null   },
		{   "Camera", null      }, { "Check",  "Select" },
		{    "DVD",   "Disc"    }, {  "Eqlizer", null   },
		{    "Flag", null       }, {  "Hdphone", null   },
		{   "Input",  null      }, { "Movie",    null   },
		{    "MP3",   null      }, {     "PC",   "Desktop" },
		{  "PClip",   null      }, { "Recycle",  "Reset" },
		{  "Script",  null      }, { "StpWatch", null   },
		{     "TV",  "Display"  }, { "Wait",     null   }
	};

	private final int[] ButtonMapV2 = { 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33 },
			            ButtonMapV4 = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 20, 32, 9, 10, 11, 12, 13, 29, 19, 14, 15, 16 };

	//=====================================================================
	//                V E R S I O N   I N F O
	//=====================================================================
	@Override
	public int version()
	{
		return 4;
	}
	@Override
	public int configLength()
	{
		return CONFIG_LEN;
	}
	//=====================================================================
	//                C O N S T R U C T O R S
	//=====================================================================
	/*
	 * Set up internal config data structure.
	 */
	public CB6000DataV4( FileInputStream istream )
		throws Exception
	{
		readConfigData( istream );
		readGraphics( istream );
	}
	//-----------------------------------------------------------------------
	/*
	 * Set up internal config data structure from scratch.
	 */
	public CB6000DataV4(
		byte[] data,
		CB6000Image[] images )
		throws Exception
	{
		int		maxImages = maxImages();

		if( data.length != CONFIG_LEN )
		{
			throw new Exception( "Incorrect config data size" );
		}
		if( images.length != maxImages )
		{
			throw new Exception( "Incorrect image data size" );
		}
		configData = data;

		imageList = new Vector<CB6000Image>();
		for( int i=0 ; i < maxImages ; i++ )
		{
			imageList.add( images[i] );
		}
	}
	//-----------------------------------------------------------------------
	/*
	 * Set up internal config data structure by converting from
	 *  version 2.
	 */
	public CB6000DataV4( CB6000DataV2 d2 )
		throws Exception
	{
		int		me2l = d2.configLength(),
				me2_off = 0,
				me3l = CONFIG_LEN;

		/*
		 * First collect config data
		 */

		// 0xc2
		int[] offs = new int[7],
		      lens = new int[7];
		ArrayList<byte[]> inss = new ArrayList<byte[]>();

		offs[0] = me2_off;
		lens[0] = CHUNK_1_OFFSET - offs[0];
		me2_off += lens[0];
		me2l -= lens[0];
		inss.add( new byte[0] );//Nothing
		// Two version 2 bytes at CHUNK_1_OFFSET are skipped; the keypad word is rebuilt after the
		// next chunk.
		me2l -= 2;
		offs[1] = offs[0] + lens[0] + 2;//Skip bytes
		lens[1] = 62;//Same len
		me2_off += lens[1];
		me2l -= lens[1];
		byte[] ins = new byte[2];
		byte kmode = d2.getKeypadMode();
		// Without locking in version 2, the keypad mode is written as MODE_NONE with feedback
		// still on.
		if( !d2.isLocking() )
		{
			kmode = MODE_NONE;
		}
		setLEint(
			ins,
			0,
			fmtKeypadMode(
				true,
				kmode ) );
		inss.add( ins );
		me2_off += ins.length;
		me2l -= ins.length;

		// 0x100
		offs[2] = offs[1] + lens[1] + ins.length;
		// The 6 inserted bytes sit where version 2 had its screen fields, so the copied run is
		// shortened by them to keep the next chunk starting at CHUNK_3_OFFSET.
		lens[2] = CHUNK_3_OFFSET - CHUNK_2_OFFSET - ins.length;
		me2_off += lens[2];
		me2l -= lens[2];
		ins = new byte[6];
		byte scmode = d2.getKeypadMode(),
		     scback = d2.getScreenFallback();
		int	oldformat = getLEint(
						d2.configData,
						SCREEN_MODE_OFFSET );
		// A fallback to the main screen means no separate screen mode is kept.
		if( FB_MAIN_SCREEN == scback )
		{
			scmode = MODE_NONE;
		}
		setLEint(
			ins,
			0,
			fmtScreenMode(
				scmode,
				scback ) );
		boolean is24 = d2.is24HourClock();
		setLEint(
			ins,
			2,
			oldformat );
		setLEint(
			ins,
			4,
			fmtClockMode(
				true,
				is24,
				true,
				CLOCK_DFMT_DEFAULT ) );
		inss.add( ins );
		me2_off += ins.length;

		// 0x106
		offs[3] = offs[2] + lens[2];//Reset pointer
		// Reduces the copy by the 6 bytes just inserted so the following insert lands at
		// CHUNK_4_OFFSET in the new layout.
		lens[3] = CHUNK_4_OFFSET - CHUNK_3_OFFSET - ins.length;
		me2_off += lens[3];
		me2l -= lens[3];
		ins = new byte[2];
		// Flags word default for the new layout.
		setLEint( ins, 0, 31 );
		inss.add( ins );//Flags
		me2_off += ins.length;

		// 0x112
		offs[4] = offs[3] + lens[3];//Reset pointer
		lens[4] = CHUNK_5_OFFSET - CHUNK_4_OFFSET - ins.length;
		me2_off += lens[4];
		me2l -= lens[4];
		// Tracker block: four 16-bit words, then address, port and command strings at fixed
		// offsets; the address stays zeroed.
		ins = new byte[156];
		setLEint( ins, 0, 5 );
		setLEint( ins, 2, DFLT_TRACKER_FLAGS );
		setLEint( ins, 4, DFLT_TRACKER_OFFSETS );
		setLEint( ins, 6, DFLT_TRACKER_TAGINFO );
		setString(
			ins,
			8 + TRACKER_ADDR_LEN,
			DFLT_TRACKER_PORT );
		setString(
			ins,
			8 + TRACKER_ADDR_LEN + TRACKER_PORT_LEN,
			DFLT_TRACKER_CMD );
		inss.add( ins );//Tracker defaults
		me2_off += ins.length;

		// 0x120
		offs[5] = offs[4] + lens[4];//Reset pointer
		lens[5] = CHUNK_6_OFFSET - CHUNK_5_OFFSET - ins.length;
		me2_off += lens[5];
		me2l -= lens[5];
		inss.add( new byte[0] );//Nothing
		me2l -= 2000;
		// The 2000 bytes of trigger strings kept at this place in version 2 have no room in
		// version 4 and are dropped.
		offs[6] = offs[5] + lens[5] + 2000;//Skip triggers
		lens[6] = me2l;//VarLength
		me2_off += lens[6];
		me2l -= lens[6];
		// The last chunk takes everything that remains, so me2l reaches zero here; the check below
		// then catches any mistake in the earlier chunk arithmetic.
		inss.add( new byte[0] );//Nothing

		//Make sure the lengths are matching
		if( (0 != me2l) || (me3l != me2_off) )
		{
			throw new Exception( "Data length error " + me2l + "/" + me2_off );
		}

		//Compile config data
		int		me2_fill = 0;


CB6000Util.dbgPrintln( String.format( "\nChunking (len = %d)...\n", me3l ) );
		configData = new byte[me3l];
		for( int i=0 ; i<offs.length ; i++ )
		{
CB6000Util.dbgPrintln(
	String.format(
		"CHUNK %d: %d @ %d -> %d",
		i,
		lens[i],
		offs[i],
		me2_fill ) );

			if( lens[i] > 0 )
			{
				System.arraycopy(
					d2.configData,
					offs[i],
					configData,
					me2_fill,
					lens[i] );
				me2_fill += lens[i];
			}
			ins = inss.get(i);
			if( ins.length > 0 )
			{

CB6000Util.dbgPrintln(
	String.format(
		"..EXTRA: %d -> %d",
		ins.length,
		me2_fill ) );

				System.arraycopy(
					ins,
					0,
					configData,
					me2_fill,
					ins.length );
				me2_fill += ins.length;
			}
		}

CB6000Util.dbgPrintln( String.format( "CHUNK end: %d", me2_fill ) );

		//Make sure the copy is copying
		if( me3l != me2_fill )
		{
			throw new Exception( "Data copy error " + me2_fill + "!=" + me3l );
		}

		/*
		 * Check for static links.  Open is in links[0] slot,
		 * Close in [1].  Events holding these are moved into
		 * the first 2 slots, swapping with what was there.
		 */
		int[]     actns = new int[MAX_EVENTS];
		boolean[] swaps = new boolean[MAX_EVENTS];
		boolean   swapping = false;
		String    trgtag = CB6000DataV2.GPI_OPEN_TRIGGER,
			      opntag = trgtag.substring( 0, trgtag.indexOf( "[" ) );

CB6000Util.dbgPrintln( "\nGathering...\n" );

		for( int i=0 ; i<MAX_EVENTS ; i++ )
		{
			int	actn = 0;//Unlinked or plain GPI trigger

			if( 0 != getLinkAction( i ) )
			{
				trgtag = d2.getTriggerString( i );
				if( (null != trgtag) &&
					(trgtag.startsWith( opntag ) ))
				{
					String	ltrig = trgtag.toLowerCase();

					if( ltrig.matches( ".*\"open\".*" ) )
					{
						actn = 1;//Open link
					}
					else if( ltrig.matches( ".*\"close\".*" ) )
					{
						actn = 2;//Close link
					}
				}
				else
				{
					//Linked but not a GPI trigger
					actn=-1;
				}
			}

			actns[i] = actn;
			// A swap is needed when slot 1 or 2 holds a link that is not an Open/Close GPI
			// trigger, or when an Open (1) or Close (2) link is not already in slot actn-1.
			swaps[i] = (actn < 0 && i < STATIC_LINK_CNT) ||//Non-slot
			           (actn > 0 && (i+1) != actn);//Incorrect slot value

			swapping |= swaps[i];
		}

		if( swapping )
		{
			/*
			 * First find the swap partners by swapping the flags.
			 *  When done, each changed slot holds the (1-based) slot
			 *  it takes its data from.
			 */
			int[]	oldlnk = new int[MAX_EVENTS];

			for( int i=0 ; i<MAX_EVENTS ; i++ )
			{
				if( swaps[i] )
				{
					// After this block, f_old is the 0-based slot to exchange with i, or negative
					// when no partner exists and the event stays where it is.
					int	f_old = actns[i];//Holder of used slots

					if( i < STATIC_LINK_CNT )
					{
						if( f_old < 0 )
						{
							int	f_find = i + 1;

							//No link slot here...find one with it
							for( int j = i + 1 ; j < MAX_EVENTS ; j++ )
							{
								if( f_find == actns[j] )
								{
									f_old = j;//Destination
									break;
								}
								else if( f_old < 0 &&
									j >= STATIC_LINK_CNT &&
									0 == actns[j])
								{
									f_old = j;//Swap location
								}
							}
						}
						else if( f_old > 0 )
						{
							//Wrong link slot
							if( 0 == actns[f_old - 1] )
							{
								f_old--;//Empty spot, stuff here
							}
							else if( actns[f_old - 1] == f_old )
							{
								f_old = -1;

								//Move to the first empty slot instead
								for( int j = STATIC_LINK_CNT ; j < MAX_EVENTS ; j++ )
								{
									if( 0 == actns[j] )
									{
										f_old = j;
										break;
									}
								}
							}
							else
							{
								f_old--;
							}
						}
					}
					else if( f_old > 0 )
					{
						//Wrong link slot
						if( 0 == actns[f_old - 1] )
						{
							f_old--;//Empty spot, stuff here
						}
						else
						{
							f_old = -1;
						}
					}

					if( f_old >= 0 )
					{
CB6000Util.dbgPrintln(
	String.format( "SWAP: %d @ [%d] <-> %d @ [%d]",
				   actns[i], i,
				   actns[f_old], f_old ) );

						int	f_tmp = actns[i];

						actns[i] = actns[f_old];
						actns[f_old] = f_tmp;//Swap flags action

						//Mark actual change
						swaps[f_old] = true;

						//Check for aliases
						int	oi = oldlnk[f_old],
							ni = oldlnk[i];

						if( 0 == oi )
						{
							oi = f_old + 1;
						}
						if( 0 == ni )
						{
							ni = i + 1;
						}

						oldlnk[i] = oi;
						oldlnk[f_old] = ni;
					}
					else if( 0 == oldlnk[i] )
					{
						swaps[i] = false;//Stays where it is
					}
				}
			}

			/*
			 * Move event parameters and links to their new slots,
			 *  then update the button references.
			 */
			int		oldlen,
					oldoff = EVNT_TBL_OFFSET;
			int[]	forward = new int[MAX_EVENTS];

CB6000Util.dbgPrintln( "\nRemap Event Parameters:" );

			// Events
			for( int i=0 ; i<MAX_EVENTS ; i++ )
			{
				if( swaps[i] )
				{
CB6000Util.dbgPrintln( String.format( "MAP: [%d] <- %d", i, oldlnk[i] ) );

					System.arraycopy(
						d2.getEventParams( oldlnk[i] - 1 ),
						0,
						configData,
						oldoff + i * EVNT_ENTRY_LEN,
						EVNT_ENTRY_LEN );

					// forward maps an original 1-based event number to its new 1-based number, so
					// button references can be rewritten below.
					forward[oldlnk[i] - 1] = i + 1;
				}
			}

CB6000Util.dbgPrintln( "\nRemap Links:" );

			for( int i=0 ; i<MAX_EVENTS ; i++ )
			{
				if( swaps[i] )
				{
					int		cnt=0,
							posn=i * LINK_ENTRY_LEN;
					int		oldln = oldlnk[i] - 1;


CB6000Util.dbgPrintln(
	String.format( "LNK[%d]: <-[%d], steps:", i, oldln ) );

					byte[]	data;

					// Copies each link step of the original event; a step length of zero marks the
					// end of the chain, and each next entry is placed that many entries further
					// on.
					while( null != (data = d2.getLinkData( oldln, cnt ) ) )
					{
						oldlen = data[1] & 0xff;

CB6000Util.dbgPrintln(
	String.format(
		"  (%d) +-> %d", data[0] & 0xff, oldlen )
		);

						System.arraycopy(
							data,
							0,
							configData,
							LINK_TBL_OFFSET + posn,
							LINK_ENTRY_LEN );

						posn += (oldlen * LINK_ENTRY_LEN);

						if( 0 == oldlen )
						{
							break;
						}

						cnt++;
					}
					if( null == data )
					{
CB6000Util.dbgPrintln( "  <null return>" );
					}
				}
			}

CB6000Util.dbgPrintln( "\nButtons...\n" );

			// Buttons
			for( int i=0 ; i<MAX_BUTTONS ; i++ )
			{
				int	posn = BTTN_TBL_OFFSET + 
						   (i * BTTN_ENTRY_LEN) +
						   BTTN_EVNT_BYTE;
				int	j = configData[posn] & 0xff;

				// Button event byte is 1-based; zero means no event and is left unchanged.
				if( j > 0 && swaps[j - 1] )
				{
CB6000Util.dbgPrintln(
String.format( "BTTN update: %d (%d -> %d)",
				i+1,
				j, forward[j-1] ) );

					configData[posn] = (byte)(forward[j-1]);
				}
			}
		}

CB6000Util.dbgPrintln( "\nIcons...\n" );

		cvtButtonIcons(
			configData,
			BTTN_TBL_OFFSET,
			ButtonMapV2,
			0 );

CB6000Util.dbgPrintln( "\nImages...\n" );

		/*
		 * Collect graphics
		 */
		CB6000Image[]	images = new CB6000Image[0];

		images = d2.imageList.toArray( images );

		int		maxImages = maxImages();

		imageList = new Vector<CB6000Image>();
		for( int i=0 ; i < maxImages ; i++ )
		{
			imageList.add( images[i] );
		}
	}
	//-----------------------------------------------------------------------
	/*
	 * Basic implementation.
	 */
	public CB6000Data
		convertUp()
		throws Exception
	{
		throw new Exception( "No higher version supported" );
	}
	//-----------------------------------------------------------------------
	/*
	 * Convert down to version 2.  The chunks are copied over with the
	 *  version 4 only data dropped and the version 2 fields rebuilt,
	 *  then the Open/Close triggers and the icon names are set.
	 */
	public CB6000Data convertDown()
		throws Exception
	{
		int		me2l = configLength(),
				me2_off = 0,
				me3l = CB6000DataV2.CONFIG_LEN;

		/*
		 * First collect config data
		 */

		// 0xc2
		int[] offs = new int[7],
		      lens = new int[7];
		ArrayList<byte[]> inss = new ArrayList<byte[]>();

		offs[0] = me2_off;
		lens[0] = CHUNK_1_OFFSET - offs[0];
		me2_off += lens[0];
		me2l -= lens[0];

		byte[] ins = new byte[2];
		setLEint(
			ins,
			0,
			CB6000DataV2.fmt24HourClock( is24HourClock() ) );
		inss.add( ins );//Clock mode

		me2_off += ins.length;

		offs[1] = offs[0] + lens[0];
		lens[1] = 62;//Same len
		me2_off += lens[1];
		me2l -= lens[1];

		// 0x100
		ins = new byte[6];
		byte scmode = getKeypadMode(),
		     scback = getScreenFallback(),
		     scmain = getScreenMode();
		boolean	iskey = MODE_NONE != scmode;
		// Without a keypad mode, the main screen mode is stored in its place.
		if( !iskey )
		{
			scmode = scmain;
		}
		if( MODE_NONE == scmain )
		{
			scback = FB_MAIN_SCREEN;
		}
		setLEint(
			ins,
			0,
			CB6000DataV2.fmtKeypadMode(
				iskey,
				scmode,
				scback ) );

		setLEint(
			ins,
			2,
			getLEint( configData, SCREEN_MODE_OFFSET - 4 ) );

		setLEint(
			ins,
			4,
			getLEint(
				configData,
					iskey ? ( SCREEN_MODE_OFFSET - 2 ) :
							( CLOCK_MODE_OFFSET - 2 )
				)
			);

		inss.add( ins );

		me2_off += ins.length;
		me2l -= ins.length;

		// 0x106
		offs[2] = offs[1] + lens[1] + ins.length;//Reset pointer
		lens[2] = CHUNK_3_OFFSET - CHUNK_2_OFFSET - ins.length;
		me2_off += lens[2];
		me2l -= lens[2];
		inss.add( new byte[0] );//No extra
		// Skips the 6 bytes of version 4 screen and clock mode words, already folded into the
		// version 2 words above.
		int skip = 6;//Screen and clock modes
		me2l -= skip;

		// 0x10c
		offs[3] = offs[2] + lens[2] + skip;//Reset pointer
		lens[3] = CHUNK_4_OFFSET - CHUNK_3_OFFSET - skip;
		me2_off += lens[3];
		me2l -= lens[3];
		inss.add( new byte[0] );//No extra
		skip = 2;//Flags
		me2l -= skip;

		// 0x114
		offs[4] = offs[3] + lens[3] + skip;//Reset pointer
		lens[4] = CHUNK_5_OFFSET - CHUNK_4_OFFSET - skip;
		me2_off += lens[4];
		me2l -= lens[4];
		inss.add( new byte[0] );//No extra
		skip = 156;//Tracker
		me2l -= skip;

		// 0x1bc
		offs[5] = offs[4] + lens[4] + skip;//Reset pointer
		lens[5] = CHUNK_6_OFFSET - CHUNK_5_OFFSET - skip;
		me2_off += lens[5];
		me2l -= lens[5];
		ins = new byte[ 2000 ];
		inss.add( ins );//Trigger space
		me2_off += ins.length;

		// 0x9a4
		offs[6] = offs[5] + lens[5];
		lens[6] = me2l;//VarLength
		me2_off += lens[6];
		me2l -= lens[6];
		inss.add( new byte[0] );//Nothing

		//Make sure the lengths are matching
		if( (0 != me2l) || (me3l != me2_off) )
		{
			throw new Exception( "Data length error " + me2l + "/" + me2_off );
		}

		//Compile config data
		int		me2_fill = 0;

CB6000Util.dbgPrintln( String.format( "\nChunking (len = %d)...\n", me3l ) );

		byte[] nconfig = new byte[me3l];
		for( int i=0 ; i<offs.length ; i++ )
		{
CB6000Util.dbgPrintln(
	String.format(
		"CHUNK %d: %d @ %d -> %d",
		i,
		lens[i],
		offs[i],
		me2_fill ) );

			if( lens[i] > 0 )
			{
				System.arraycopy(
					configData,
					offs[i],
					nconfig,
					me2_fill,
					lens[i] );
				me2_fill += lens[i];
			}
			ins = inss.get(i);
			if( ins.length > 0 )
			{

CB6000Util.dbgPrintln(
	String.format(
		"..EXTRA: %d -> %d",
		ins.length,
		me2_fill ) );

				System.arraycopy(
					ins,
					0,
					nconfig,
					me2_fill,
					ins.length );
				me2_fill += ins.length;
			}
		}

CB6000Util.dbgPrintln( String.format( "CHUNK end: %d", me2_fill ) );

		//Make sure the copy is copying
		if( me3l != me2_fill )
		{
			throw new Exception( "Data copy error " + me2_fill + "!=" + me3l );
		}


CB6000Util.dbgPrintln( "\nTriggers...\n" );

		//Copy in "OPEN"/"CLOSE" triggers
		boolean	trg1 = (0 != getLinkAction( 0 )),
				trg2 = (0 != getLinkAction( 1 ));

		if( trg1 )
		{
			//OPEN
			ins = CB6000DataV2.GPI_OPEN_TRIGGER.getBytes();
			System.arraycopy( ins, 0, nconfig, CB6000DataV2.TRIGGER_TBL_OFFSET, ins.length );
			CB6000Util.dbgPrintln( "TRIGGER 1" );
		}
		if( trg2 )
		{
			//CLOSE
			ins = CB6000DataV2.GPI_CLOSE_TRIGGER.getBytes();
			System.arraycopy( ins, 0, nconfig, CB6000DataV2.TRIGGER_TBL_OFFSET + CB6000DataV2.TRIGGER_LEN, ins.length );
			CB6000Util.dbgPrintln( "TRIGGER 2" );
		}

CB6000Util.dbgPrintln( "\nIcons...\n" );

		cvtButtonIcons(
			nconfig,
			CB6000DataV2.BTTN_TBL_OFFSET,
			ButtonMapV4,
			1 );

CB6000Util.dbgPrintln( "\nImages...\n" );

		/*
		 * Collect graphics
		 */
		CB6000Image[]	images = new CB6000Image[0];

		return new CB6000DataV2 (
					nconfig,
					imageList.toArray( images ) );
	}
	//-----------------------------------------------------------------------
	public static String convertUpWarning()
	{
		return
			"Because version 4 configuration data includes changes which " +
			"are incompatible with earlier versions, it is possible some " +
			"information cannot be converted.\n\n" +
			"In particular, Events 1 and 2, as well as other events which " +
			"include a GPI trigger, may be moved to alternate event " +
			"numbers or may lose their trigger setting.\n\n" +
			"Additionally, the set of icons changed and so some icon " +
			"designations may be ignored.";
	}
	//-----------------------------------------------------------------------
	public static String convertDownWarning()
	{
		return
			"Because version 4 configuration data includes changes which " +
			"are incompatible with earlier versions, it is possible some " +
			"information cannot be converted.\n\n" +
			"In particular, keypad locking and screen fallback settings " +
			"may not match the original settings.\n\n" +
			"Additionally, the set of icons changed and so some icon designations may be ignored.";
	}
	//=====================================================================
	//         A D D I T I O N A L   P U B L I C   M E T H O D S
	//=====================================================================
	public boolean useFeedback()
	{
		// Bytes are signed, so the low byte is sign-extended before the OR; only bit 15 is tested,
		// which the high byte sets either way.
		return 0 != ((configData[KEYPAD_MODE_OFFSET] | configData[KEYPAD_MODE_OFFSET + 1] << 8)
							& KEYPAD_FEEDBACK_FLAG );
	}
	public byte getKeypadMode()
	{
		return (byte)( configData[KEYPAD_MODE_OFFSET] & 0xf );
	}
	//-----------------------------------------------------------------------
	public static int fmtKeypadMode(
		boolean isFB,
		byte	mode )
	{
		int	retval = isFB ? KEYPAD_FEEDBACK_FLAG : 0;

		return retval | ( mode & 0xf );
	}
	//-----------------------------------------------------------------------
	public boolean isVisibleClock()
	{
		return ( 0 != ((configData[CLOCK_MODE_OFFSET] | configData[CLOCK_MODE_OFFSET + 1] << 8)
							& CLOCK_SHOW_FLAG ));
	}
	public boolean is24HourClock()
	{
		return ( 0 != ((configData[CLOCK_MODE_OFFSET] | configData[CLOCK_MODE_OFFSET + 1] << 8)
							& CLOCK_24HOUR_FLAG ));
	}
	public boolean useWeekday()
	{
		return ( 0 != ((configData[CLOCK_MODE_OFFSET] | configData[CLOCK_MODE_OFFSET + 1] << 8)
							& CLOCK_WEEKDAY_FLAG ));
	}
	public byte getDateFmt()
	{
		// Date format is the low byte; the flag bits sit in the high byte, e.g. 24-hour with
		// weekday and format 12 gives 0x060C plus the show flag.
		return (byte)( configData[CLOCK_MODE_OFFSET] & 0xff );
	}
	//-----------------------------------------------------------------------
	public static int fmtClockMode(
		boolean	isVisible,
		boolean	is24,
		boolean	useWeekday,
		byte	dateFmt )
	{
		int	retval;

		retval  = isVisible ? CLOCK_SHOW_FLAG : 0;
		retval |= is24 ? CLOCK_24HOUR_FLAG : 0;
		retval |= useWeekday ? CLOCK_WEEKDAY_FLAG : 0;

		return retval | ( dateFmt & 0xff );
	}
	//-----------------------------------------------------------------------
	public byte getScreenFallback()
	{
		return (byte)( configData[SCREEN_MODE_OFFSET + 0] & 0xff );
	}
	public byte getScreenMode()
	{
		return (byte)( configData[SCREEN_MODE_OFFSET + 1] & 0x0f );
	}
	//-----------------------------------------------------------------------
	public static int fmtScreenMode(
		byte	mode,
		byte	fallbackMode )
	{
		// Fallback is the low byte and the mode the low nibble of the high byte; mode 3 with
		// fallback 5 gives 0x0305.
		return	( fallbackMode & 0xff ) |
				( ( mode & 0x0f ) << 8 );
	}
	//=====================================================================
	//                R E S T R I C T E D   M E T H O D S
	//=====================================================================
	//-----------------------------------------------------------------------
	/*
	 * Return the link destination of the given linked event.
	 */
	private int getLinkAction(
		int		eventPosn )
	{
		// Each link entry is 2 bytes; the first byte is the link action, zero meaning unlinked.
		return configData[LINK_TBL_OFFSET + eventPosn * LINK_ENTRY_LEN] & 0xff;
	}
	//-----------------------------------------------------------------------
	/*
	 * Test whether the icon name stored at posn matches the key
	 *  (up to 8 characters).
	 */
	private boolean sameName(
		byte[]	key,
		byte[]	image,
		int		posn )
	{
		byte[]	temp = new byte[BTTN_ICON_LEN];

		int		len = key.length < BTTN_ICON_LEN ? key.length : BTTN_ICON_LEN;
		System.arraycopy( key, 0, temp, 0, len );
		if( len < BTTN_ICON_LEN )
		{
			//Special cases.  Not all names are 8.
			temp[len] = 0;
		}

		// Match succeeds on 8 equal bytes, or earlier when a terminating zero in the key matches
		// one in the stored name.
		for( len=0 ; len<BTTN_ICON_LEN ; len++ )
		{
			if( temp[len] != image[posn+len] )
			{
				break;
			}
			if( 0 == temp[len] )
			{
				//Short recognized name
				len = BTTN_ICON_LEN;
				break;
			}
		}
		return len >= BTTN_ICON_LEN;
	}
	//-----------------------------------------------------------------------
	/*
	 * For each button, convert the icon name from one icon set to the
	 *  other.  Names with no counterpart are cleared, or set to "Empty"
	 *  when the USE_EMPTY_ICON option is "1".
	 */
	private void cvtButtonIcons(
		byte[]	config,
		int		bttnOff,
		int[]	maps,
		int		dest )
	{
		boolean	useEmpty = false;
		String	cstr = CB6000Data.cbOptions.getProperty( "USE_EMPTY_ICON" );

		if( null != cstr && cstr.equals("1") )
		{
			useEmpty = true;
		}

		for( int j=0 ; j < MAX_BUTTONS ; j++ )
		{
			int		posn = bttnOff +
									(j * BTTN_ENTRY_LEN) +
									BTTN_ICON_BYTE;

			for( int i=0 ; i < maps.length ; i++ )
			{
				//Get target name in correct case
				String	name = ButtonMap[maps[i]][dest];
				// Every index in maps must select a non-null name in column dest, or this line
				// throws.
				byte[]	namebt = name.getBytes();

				//Maps are ordered, so stop once past the stored name
				if( namebt[0] > config[posn] )
				{
					break;
				}

				if( sameName(namebt, config, posn ) )
				{
					int		nlen = 0;
					int		other = 0 == dest ? 1 : 0;
					String	newName = ButtonMap[maps[i]][other];//What goes here

					if( newName == null && useEmpty )
					{
						// Special: Set to empty rather than nulling out
						newName = "Empty";
					}

CB6000Util.dbgPrintln( String.format(
	"ICON update: %d (%s -> %s)",
	j+1,
	name,
	null == newName? "(null)" : newName ));

					if( null != newName )
					{
						namebt = newName.getBytes();
						nlen = namebt.length;
						System.arraycopy( namebt, 0, config, posn, nlen );
					}
					// Pads the rest of the 8-byte icon field with zeros, so a shorter new name
					// leaves no trailing bytes of the old one; with no new name the whole field is
					// cleared.
					for( ; nlen < BTTN_ICON_LEN ; nlen++ )
					{
						config[posn+nlen] = 0;
					}
				}
			}
		}
	}
}
//-----------------------------------------------------------------------
