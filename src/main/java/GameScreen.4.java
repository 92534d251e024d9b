import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn
implements Runnable
{
    public static boolean active = false;
    public static int[]   	frameOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
	public static int selectedIndex = -1;
	public static long accumTime = 0;
    public static short[][]       levelData;
	
	public static Animation[] animations2 = null;

	public static InputHandler cursor = new InputHandler( null );
				
	public static Image[][] images = null;
	public static int[] valueTable = null;
	public static int[] valueList = null;
	public static byte[][] byteTable = null;
	public static int[][] actorStats = null;
	public static int actorCount;
	public static int playerIndex;
    public static boolean levelStarted = false;
	public static boolean actionPending = false;
    public static Graphics canvasGraphics = null;
	
    public static int clockTicks = 0;
    public static int quakeTime = 0;

	public static int menuIndex = 0;
	public static int blinkTimer = 0;
	public static int counter = 0;
    
    public static int[] digitX = null;

    /**
     * Bits: 0x01 bonus, 0x02 gauge, 0x04 score, 0x08 popup, 0x10 bombs, 0x20 corner icon. A low
     * byte of 0xFF means a full redraw, and 0x100 fills backgrounds red.
     */
    public static int alphaLevel = 0;	///< bit mask of HUD parts to redraw
    
	public static int gaugeWidth = 0;
	public static boolean comboActive = false;
    public static boolean gameOver = false;
	public static int fastScroll = 0;
    public static int level = 0;
    public static boolean gameOver2 = false;
    public static byte bombCount = 0;
    public static int bestScore = 0;
	public static short flashTimer = 0;
	public static byte[] buttons = new byte[4];
	
	public static int bonus = 0;
	public static byte animationFrame = 2;
	
	public static int[][] positions = null;
	public static byte[][] slotOffset = null;
	public static byte[] saveBuffer = null;
	public static byte[] delays = null;
	public static byte activeCount = 0;
    public static int currentIcon = -1;
    public static int[] stats = new int[7];
    
	public static byte difficulty = 0;
	public static byte chapter = 0;
	public static byte maxLevel = 0;
	
	// level reference
	public static short[][] commands = null;
	public static short[][] entityStats = null;
	public static short[][] itemDefs = null;
    public static int enemyCount;
	public static int animPhase;
	/**
	 * Index of the next itemDefs entry to process.
	 */
	public static int endX;             ///< tracks thru level file
	/**
	 * Countdown for pause entries in itemDefs.
	 */
	public static short combo = 0;
	
	public static Sprite[] activeSprites = null;

	public static short[] groupIds = null;
	public static byte[] groupCounts = null;
	public static Sprite[] effects = null;
    public static byte blinkPhase = 0;
    
	public static int frameNo = 0;
	public static byte dropType = 0;
	public static int lastInput = -1;
	public static int lastScreen = -1;
    public static int debugStage = 0;
	public static byte joystick = 0;
	public static byte gameState = 0;
   	
    public static final void updateLevel() {
		if( endX >= itemDefs.length )
		{
			return;
		}
		
		// if we start with a pause then delay
		if( itemDefs[ endX ][ 0 ] == 1 )
		{
			combo--;
			if( combo != 0 )
			{
				// The pause countdown reloads from the entry when it drops below zero. Starting
				// from combo 0 with a value of 3, the call that reloads returns, the next two
				// return at 2 and 1, and the fourth reaches 0 and starts the level.
				if( combo < 0 ) combo = itemDefs[ endX ][ 1 ];
				return;
			}
			levelStarted = true;	///< if hit 0 then start
		}
		
		if( levelStarted == false ) return;		///< do nothing when not started
            
		// wait until the player's value reaches the entry's threshold
		if( itemDefs[ endX ][ 0 ] == 0 )
		{
			// The threshold compares stat / 10 + 13. A stat of 870 gives 100, so an entry with
			// threshold 100 runs now.
			int score = actorStats[ playerIndex ][ 0 ] / 10;
            score += 13;
			if( score < itemDefs[ endX ][ 1 ] )
			{
				return;
			}
		}
		
		debugStage = 4001;
        
		// run the command lines belonging to this entry
		short sprite = -1;
		short target = -1;
		short func = itemDefs[ endX ][ 2 ];
		int end = func + itemDefs[ endX ][ 3 ];

		debugStage = 4002;
		debugStage = 4003;
		for( int c = func; c < end; c++ )
		{
			Sprite who = null;
			switch( commands[ c ][ 0 ] )
			{
				case 0:
				case 7:
					{
						if( ( commands[ c ][ 0 ] == 0 && ( who = acquireObject( 0 ) ) == null ) || 
								( ( commands[ c ][ 0 ] == 7 && ( who = acquireObject( 6 ) ) == null )) )
						{
							// A failed acquire clears the held partner so it is not attached to
							// some later, unrelated row.
							sprite = -1;	///< prevent following linked sprite from adding to another
                            target = -1;
							break;
						}
						
                        // remember this entry so the next one gets it as a linked partner
						short actorIndex = commands[ c ][ 1 ];
						// Entities with flag 0x0100 are not spawned here. Their type and target
						// are held in sprite/target, and the next spawned row gets a partner built
						// from them.
						if( ( entityStats[ actorIndex ][ 5 ] & 0x0100 ) != 0 )
						{
                            sprite = commands[ c ][ 1 ];
                            target = commands[ c ][ 2 ];
							break;
						}
						
						who.init( commands[ c ][ 1 ], commands[ c ][ 7 ] + (commands[ c ][ 0 ] == 7 ? 0 : (int)0 ), 
								commands[ c ][ 8 ], commands[ c ][ 2 ], true );
                        
						if( target != -1 && sprite != -1 )
						{
							Sprite partner;
							if( ( partner = acquireObject( 0 ) ) == null )
                            {
                                sprite = -1;	///< prevent following linked sprite from adding to another
                                target = -1;
                                break;
                            }
                            partner.init( sprite, commands[ c ][ 7 ] + (commands[ c ][ 0 ] == 7 ? 0 : (int)0 ), 
								commands[ c ][ 8 ], target, true );
                            who.linked = partner;
                            partner.linked = who;
							if( ( who.flags & 0x0002 ) == 0 )
							{
								who.passive = true;
							}
							who.flags &= ~0x00000400;
							who.flags |= 0x00400000;				// set linked
                            
							sprite = -1;	///< prevent further links from occurring
                            target = -1;
						}
						
						if( ( who.flags & 0x0002 ) != 0 )
						{
							who.flags |= 0x00004000;
						}
						
						// unpack the movement settings from the packed command words
						who.moveFlags = (byte)( commands[ c ][ 4 ] & 0x000F );
						// Packed movement word: bits 0-3 are moveFlags, bits 4-10 moveSpeed, bits
						// 11-15 movePattern. For example, 0x1234 gives flags 4, speed 35 and
						// pattern 2. The next word holds moveStep in its low byte and moveCount in
						// its high byte.
						who.moveSpeed = (byte)( ( commands[ c ][ 4 ] & 0x07F0 ) >> 4 );
						who.movePattern = (byte)( ( commands[ c ][ 4 ] & 0xF800 ) >> 11 );
						who.moveStep = (byte)( commands[ c ][ 5 ] & 0x00FF );
						who.moveCount = (byte)( ( commands[ c ][ 5 ] & 0xFF00 ) >> 8 );
						who.moveDelay = commands[ c ][ 6 ];
						// moveCount is stored one less than the packed count. A high byte above
						// 127 turns negative in the byte cast.
						who.moveCount--;
						
						// the last of a run of type 7 entries becomes the target of the others in list 6
                        if( ( commands[ c ][ 0 ] == 7 ) && (((c + 1) == end) || ( commands[ c + 1 ][ 0 ] != 7 )) )
                        {
                            for( Sprite s = activeSprites[ 6 ]; s != null; s = s.next )
                            {
                                if( s == who ) continue;
                                s.linked = who;
                            }
                            who.linked = null;
                        }
                        
						if( commands[ c ][ 0 ] == 0 )
						{
                            who.attachment = spawnSprite( commands[ c ][ 3 ] );
						}
						
						// if secondary sprite, then link to primary
						if( commands[ c ][ 8 ] == 0x000B )
						{
							Sprite primary = null;
							for( Sprite s = activeSprites[ 3 ]; s != null; s = s.next )
							{
                                if( s.type == who.type )
                                {
                                    primary = s;
                                }
							}
							
							if( primary != null )
							{
								who.linked = primary;
								primary.linked = who;
								// A secondary sprite is placed directly above the last list-3
								// sprite of the same type, offset by that sprite's height in 1/256
								// units.
								who.position = primary.position - (primary.height << 8);
							}
						}
                        
						if( commands[ c ][ 0 ] == 0 ) stats[ 6 ]++;
						break;
					}
					
				case 2:		// group spawned at one point, each with a growing offset
					{
						Sprite sola = spawnSprite( commands[ c ][ 6 ] );
						int width = 0;
						short linkItem = commands[ c ] [ 1 ];
						short inkyLink = commands[ c ] [ 2 ];
						short flags = commands[ c ] [ 3 ];
						for( int s = 0; s < linkItem; s++ )
						{
							if( ( who = acquireObject( 0 ) ) == null )
                            {
                                continue;
                            }
							
                            who.init( commands[ c ] [ 4 ], commands[ c ] [ 10 ], commands[ c ] [ 11 ], commands[ c ] [ 5 ], true );
							if( target != -1 && sprite != -1 )
							{
								Sprite partner;
								if( ( partner = acquireObject( 0 ) ) == null ) continue;
                                partner.init( sprite, commands[ c ] [ 10 ], commands[ c ] [ 11 ], target, true );
                                who.linked = partner;
                                partner.linked = who;
								if( ( who.flags & 0x0002 ) == 0 )
								{
									who.passive = true;
								}
								who.flags &= ~0x00000400;
								who.flags |= 0x00400000;				// set linked
							}
							who.commandIndex = (short)c;
							who.groupOffset = (short)width;
							who.moveFlags = (byte)( commands[ c ][ 7 ] & 0x000F );
							who.moveSpeed = (byte)( ( commands[ c ][ 7 ] & 0x07F0 ) >> 4 );
							who.movePattern = (byte)( ( commands[ c ][ 7 ] & 0xF800 ) >> 11 );
							who.moveStep = (byte)( commands[ c ][ 8 ] & 0x00FF );
							who.moveCount = (byte)( ( commands[ c ][ 8 ] & 0xFF00 ) >> 8 );
							who.moveDelay = commands[ c ][ 9 ];
                            who.moveCount--;
							
							// Bit s of the flags word selects which members keep moveFlags bits
							// 2-3. Members whose bit is clear lose those two bits.
							if( ( flags & ( 1 << s ) ) == 0 )
							{
                                who.moveFlags &= ~0x000C;
							}
                            
							if( ( inkyLink == s ) || ( who.flags & 0x0002 ) != 0 )
							{
                                who.flags |= 0x00004000;
							}
                            // Each member's groupOffset grows by the step. A step of 10 gives 0,
                            // 10, 20. A member whose acquire fails skips the increment.
                            width += commands[ c ] [ 12 ];
							
							// save stuff
							if( inkyLink == s )
							{
								// At most 6 marked groups are recorded. Later ones are spawned but
								// not tracked in groupIds, groupCounts or effects.
								if( blinkPhase < 6 )
								{
                                    groupIds[ blinkPhase ] = (short)c;
                                    groupCounts[ blinkPhase ] = (byte)linkItem;
                                    effects[ blinkPhase ] = who;
                                    blinkPhase++;
                                    stats[ 3 ]++;
								}
							}
							stats[ 6 ]++;
                            who.attachment =  sola;
						}
						// The held partner has already been given to every member of this group,
						// so it is dropped here.
						sprite = -1;	///< prevent following linked sprite from adding to another
                        target = -1;
						break;
					}
					
				case 3:		// row of objects, each shifted by a fixed step
					{
						Sprite sola = spawnSprite( commands[ c ][ 6 ] );
						short linkItem = commands[ c ][ 1 ];
						short inkyLink = commands[ c ][ 2 ];
						short flags = commands[ c ] [ 3 ];
                        int gX = commands[ c ] [ 10 ];
                        int gY = commands[ c ] [ 11 ];
						for( int s = 0; s < linkItem; s++ )
						{
							if( ( who = acquireObject( 0 ) ) == null ) continue;
							who.init( commands[ c ] [ 4 ], gX, gY, commands[ c ] [ 5 ], true );
							if( target != -1 && sprite != -1 )
							{
								Sprite partner;
								if( ( partner = acquireObject( 0 ) ) == null ) continue;
								partner.init( sprite, gX, gY, target, true );
                                who.linked = partner;
                                partner.linked = who;
								if( ( who.flags & 0x0002 ) == 0 )
								{
									who.passive = true;
								}
								who.flags &= ~0x00000400;
								who.flags |= 0x00400000;				// set linked
							}
							who.commandIndex = (short)c;
							who.moveFlags = (byte)( commands[ c ][ 7 ] & 0x000F );
							who.moveSpeed = (byte)( ( commands[ c ][ 7 ] & 0x07F0 ) >> 4 );
							who.movePattern = (byte)( ( commands[ c ][ 7 ] & 0xF800 ) >> 11 );
							who.moveStep = (byte)( commands[ c ][ 8 ] & 0x00FF );
							who.moveCount = (byte)( ( commands[ c ][ 8 ] & 0xFF00 ) >> 8 );
							who.moveDelay = commands[ c ][ 9 ];
							who.moveCount--;
                            
							if( ( flags & ( 1 << s ) ) == 0 )
							{
								who.moveFlags &= ~0x000C;
							}
							
							if( ( inkyLink == s ) || ( who.flags & 0x0002 ) != 0 )
							{
								who.flags |= 0x00004000;
							}

                            // Members step by ([12], [13]). Starting at (20, 40) with step (16,
                            // 0), three members sit at x 20, 36 and 52.
                            gX += commands[ c ] [ 12 ];
							gY += commands[ c ] [ 13 ];
							
							// save stuff
							if( inkyLink == s )
							{
								if( blinkPhase < 6 )
								{
                                    groupIds[ blinkPhase ] = (short)c;
                                    groupCounts[ blinkPhase ] = (byte)linkItem;
                                    effects[ blinkPhase ] = who;
                                    blinkPhase++;
                                    stats[ 3 ]++;
								}
							}
							stats[ 6 ]++;
                            who.attachment = sola;
						}
						sprite = -1;	///< prevent following linked sprite from adding to another
                        target = -1;
						break;
					}
					
				case 4:
					{
						frameNo = commands[ c ] [ 2 ];
						dropType = (byte)commands[ c ] [ 1 ];
						lastInput = commands[ c ] [ 3 ];
						lastScreen = commands[ c ] [ 4 ];
						gameState = 33;
						actionPending = true;
						break;
					}
					
				case 6:		// stacked objects in list 3
					{
						Sprite sola = null;
						who = acquireObject( 3 );
                        sola = spawnSprite( commands[ c ][ 3 ] );
                        if( who == null ) break;
						who.init( commands[ c ][ 1 ], commands[ c ][ 4 ], commands[ c ][ 5 ], -1, true );
						who.duration = (short)commands[ c ][ 2 ];
						who.timer = 0;
						who.shown = false;
                        // The frame table has 4 bytes per frame, and the first two are a
                        // little-endian word. Its low 13 bits index the part table, which has 6
                        // bytes per part, with the height at byte 4. For example, bytes 0x05, 0x20
                        // give part 5, read at partTable[34].
                        int wherever = who.player.frame * 4;
                        int whoever = ( who.player.animation.frameTable[ wherever ] & 0xFF ) | ( ( who.player.animation.frameTable[ wherever + 1 ] & 0xFF ) << 8 );
                        whoever &= 0x1FFF;
						if( entityStats[ commands[ c ][ 1 ] ][ 0 ] == 23 )
						{
                            who.height = 0;
						}
						else
                        {
                            who.height = who.player.animation.partTable[ whoever * 6 + 4 ] & 0xFF;
                        }
						
						// shift the following objects of the same type up by this one's height
                        wherever = 0;
                        // Every following sprite of the same type moves up by this one's height.
                        // Positions are in 1/256 units, hence the << 8. wherever counts how many
                        // moved.
                        for( Sprite s = who; s.next != null && s.next.type == s.type; s = s.next )
                        {
                            s.next.position -= who.height << 8;
                            wherever++;
                        }
                        
						// The last row of a stack gets groupInfo = count | 0x80. A stack ends when
						// the next row is not type 6 or has a different x word. c == end - 1 is
						// tested first so c + 1 is never read out of range.
						if( ( c == end - 1 ) ||
							( commands[ c + 1][ 0 ] != 6 ||	///< if this is the last one and not joined in group
							commands[ c ][ 4 ] != commands[ c + 1 ][ 4 ] ) ) 
						{
                            who.groupInfo = wherever | ( 0x80 );
						}
							
                        who.attachment = sola;
						break;
					}
					
				case 8:
				case 9:		// add to the value; 9 also ends the level
					{
						int value = commands[ c ][ 1 ];
						if( commands[ c ] [ 0 ] == 8 )
						{
							if( difficulty == 1 )
							{
								// Integer cut for difficulty. A value of 100 becomes 88 on
								// difficulty 1 and 75 on difficulty 2. Type 9 values are never
								// reduced.
								value -= ( value * 1 / 8 );
							}
							else if( difficulty == 2 )
							{
								value -= ( value * 1 / 4 );					
							}
						}
						
						bestScore += value;

						if( commands[ c ][ 0 ] == 9 )
						{
                            nextLevel();
							// Setting c past end stops the loop, so rows after a type 9 in this
							// entry never run.
							c = end + 1;
                            flashTimer = (short)value;
						}
						break;
					}
				default:
					break;
			}
		}
        
		// endX only advances once the entry's commands have run. Every early return leaves the
		// same entry to be retried on the next call.
		endX++;
	}
	
    public static final Sprite spawnSprite( int idx )
    {
        if( idx == -1 )
        {
            return null;
        }
        Sprite s;
        if( ( s = acquireObject( 5 ) ) == null )
            return null;
        s.init( idx, 0, 0, entityStats[ idx ][ 4 ], true );
        // Attachment sprites come from list 5 and get the top flag bit. An index of -1 means no
        // attachment.
        s.flags |= 0x80000000;
        s.passive = true;
        return s;
    }

    public static final void nextLevel()
    {
        if( ( chapter & 1 ) == 0 )
        {
            gameState = 39;
        }
        else
        {
            gameState = 41;
			Sprite first = acquireObject( 0 );
            // The count covers the sprites linked after the one acquireObject(0) returns, skipping
            // those with flag 0x2000.
            for( Sprite s = first.next; s != null; s = s.next )
            {
                if( ( s.flags & 0x00002000 ) != 0 ) continue;
                stats[ 5 ]++;
            }
			
        }
        alphaLevel = 0;
        chapter++;
        animPhase = 0;
        blinkTimer = 1;
        enemyCount = 0;
        menuIndex = 0;
        
        
        // maxLevel only grows and is capped at 25. Chapter 26 or higher stores 25.
        if( chapter > maxLevel )
        {
            if( chapter < 26 )
            {
                maxLevel = chapter;
            }
            else maxLevel = 25;
        }
    }

    public static final void addScore( int i )
    {
        bonus += i;
        // Bit 0x01 makes the next paintHud redraw the bonus field.
        alphaLevel |= 0x01;
    }
	
    public static final void paintHud()
    {
		int i = 0;
        int x = 0;
        canvasGraphics.setClip( -1, 9, 130, 99 );
        for( i = 0; i < activeCount; i++ )
        {
			// Items waiting at the top of the play area (y <= 9) skip their delay. While the delay
			// counts down, the item is drawn in place with image 48.
			if( positions[ i ][ 1 ] <= 9 ) delays[ i ] = -1;

			if( delays[ i ] >= 0 )
            {
                delays[ i ]--;
                canvasGraphics.drawImage( images[ 48 ][ 0 ],
                        positions[ i ][ 0 ], positions[ i ][ 1 ], Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                // Movement stops per axis once x reaches 98 or y reaches 9.
                if( positions[ i ][ 0 ] < 98 )
                {
					positions[ i ][ 0 ] += slotOffset[ i ][ 0 ];
                }
				
				if( positions[ i ][ 1 ] > 9)
				{
                    positions[ i ][ 1 ] += slotOffset[ i ][ 1 ];
				}
				
                canvasGraphics.drawImage( images[ 44 + saveBuffer[ i ] ][ 0 ],
                        positions[ i ][ 0 ], positions[ i ][ 1 ], Graphics.TOP | Graphics.LEFT );
				// once it reaches the top bar, collect it and close the gap in the list
				if( positions[ i ][ 1 ] <= 12 )
				{
					// A collected item of kind k adds k + 2, so kind 1 adds 3.
					stats[ 4 ] += ( saveBuffer[ i ] + 2 );
					addHealth( saveBuffer[ i ] + 2 );
					// activeCount always drops. Later entries shift down only when this was not
					// the last one, and i-- reprocesses the shifted entry this frame.
					if( i < --activeCount )
					{
						for( int n = i; n < activeCount; n++ )
						{
							positions[ n ][ 0 ] = positions[ n + 1 ][ 0 ];
							positions[ n ][ 1 ] = positions[ n + 1 ][ 1 ];
							slotOffset[ n ][ 0 ] = slotOffset[ n + 1 ][ 0 ];
							slotOffset[ n ][ 1 ] = slotOffset[ n + 1 ][ 1 ];
							saveBuffer[ n ] = saveBuffer[ n + 1 ];
							delays[ n ] = delays[ n + 1 ];
						}
						i--;
					}
				}
            }
        }
        

        
        canvasGraphics.setClip( -1, 0, 130, 108);
        // The score is redrawn every frame while bestScore is a multiple of 10.
        if( ( bestScore % 10 ) == 0 ) alphaLevel |= 0x04;

		if( flashTimer >= 0 )
		{
			flashTimer--;
			alphaLevel |= 0x08;
			// flashTimer keeps the popup bit set while it counts down. From 2, it sets the bit for
			// three frames, and the third frame, which reaches -1, forces a full redraw.
			if( flashTimer == -1 ) alphaLevel = 0xFF;
		}
		
		if( animationFrame < 0 )
		{
			alphaLevel |= 0x02;
		}
		
        if( ( alphaLevel & 0xFF ) != 0 )
        {
            // clear display if necessary
            canvasGraphics.setClip( 0, 0, 128, 116 );
            if( ( alphaLevel & 0xFF ) == 0xFF )
            {
				if( ( alphaLevel & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
            
                canvasGraphics.setClip( 0, 0, 128, 9 );
                canvasGraphics.fillRect( 0, 0, 128, 9 );
                canvasGraphics.setClip( 0, 108, 128, -14 );
                canvasGraphics.fillRect( 0, 108, 128, -14 );
                canvasGraphics.setClip( 0, 0, -1, 116 );
                canvasGraphics.fillRect( 0, 0, -1, 116 );
                canvasGraphics.setClip( 129, 0, -1, 116 );
                canvasGraphics.fillRect( 129, 0, -1, 116 );
            
                canvasGraphics.setClip( 0, 108, 128, 116 );
                // Three digits of bestScore / 10, so values wrap. 12340 shows "234".
                x = bestScore / 10;
                buttons[ 0 ] = (byte) ( ( x / 100 ) % 10 + '0' );
                buttons[ 1 ] = (byte) ( ( x / 10 ) % 10 + '0' );
                buttons[ 2 ] = (byte) ( ( x / 1 ) % 10 + '0' );
				if( joystick == 1 ) buttons[ 3 ] = '\"';
				else buttons[ 3 ] = 's';
				
            }
        
			// draw popup if necessary
			if( ( alphaLevel & 0x08 ) != 0 ) 
			{
				drawPopup();
			}
			
            if( ( alphaLevel & 0xFF ) == 0xFF || ( alphaLevel & 0x20 ) == 0x20 )
            {
                canvasGraphics.setClip( 0, 0, 128, 116 );
                // The shared cursor is switched to animations2[31] only for this draw and restored
                // to animations2[1], sequence 8, afterwards.
                cursor.animation = animations2[ 31 ];
                cursor.setSequence( 2 );
                cursor.draw( 121, 114 );
                debugStage = 14000;
                cursor.animation = animations2[ 1 ];
                cursor.setSequence( 8 );
            }
            

			// draw gauge if necessary
			if( ( alphaLevel & 0x02 ) != 0 )
			{
				drawGauge();
			}
			
            // bonus
            if( ( alphaLevel & 0x01 ) != 0 )
            {
                canvasGraphics.setClip( 35, 0, 58, 9 );
				if( ( alphaLevel & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
                canvasGraphics.fillRect( 35, 0, 58, 9 );
                drawNumber( bonus, joystick, 35, -2, 20 );
            }
            
            // score
            if( ( alphaLevel & 0x04 ) != 0 )
            {
                canvasGraphics.setClip( 95, 0, 30, 9 );
				if( ( alphaLevel & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
                canvasGraphics.fillRect( 95, 0, 30, 9 );
                
                // get the value
                int value = bestScore / 10;
                buttons[ 0 ] = (byte) ( ( value / 100 ) % 10 + '0' );
                buttons[ 1 ] = (byte) ( ( value / 10 ) % 10 + '0' );
                buttons[ 2 ] = (byte) ( ( value / 1 ) % 10 + '0' );
                if( joystick == 1 ) buttons[ 3 ] = '\"';
				else buttons[ 3 ] = 's';
                // Skipped while currentIcon is already 33, so the popup is not reopened every
                // frame.
                if( value <= 10 && currentIcon != 33 )
                {
					GameScreen.showPopup( 33 );
                }
                drawText( buttons, joystick, 121, -2, 24 );
            }

			// bombs
			if( ( alphaLevel & 0x10 ) != 0 )
			{
                canvasGraphics.setClip( 0, 0, 36, 9 );
				if( ( alphaLevel & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
                canvasGraphics.fillRect( 0, 0, 36, 9 );

                canvasGraphics.setClip( 0, 0, 128, 9 );
                cursor.animation = animations2[ 31 ];
                cursor.setSequence( 0 );
                for( int k = 0; k < bombCount; k++ )
                {
                    // Bomb icons are spaced 12 pixels apart, starting at x 4.
                    cursor.draw( 4 + 12 * k, 3 );
                }
                debugStage = 15000;
                cursor.animation = animations2[ 1 ];
                cursor.setSequence( 8 );
            }
            
            // This is reached only when some low-byte bit was set. It clears every bit, 0x100
            // included.
            alphaLevel = 0;
        }
    }
}
