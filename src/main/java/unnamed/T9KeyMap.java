package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class T9KeyMap {
	
	public static Image langsImage = GameCanvas.loadImage( "/kui/langs.png");
	
	public static short rowDivisor = 2;
	public static short columnDivisor = 1;
	public static short keyWidth = (short) (langsImage.getWidth() / columnDivisor);
	public static short keyHeight = (short) (langsImage.getHeight() / rowDivisor);
	
	private static short layoutMode = 1;
	public static short defaultLayout = 0;
	
	private static Hashtable keyMap;
	
	private static Character zeroKey = new Character('0');
	private static Character oneKey = new Character('1');
	private static Character hashKey = new Character('#');
	private static Character starKey = new Character('*');
	
	public String[] digitLetters() 
	{
		return new String[] {"+0",".,-?!'@:;/()1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	}
	
	public String[] cyrillicKeys()
	{
		return new String[] {" .", "ук", "ея", "гш", "ва", "пр", "ол", "см", "ит", "ь"};
	}
	
	public String cyrillicPairA()
	{
		return "фы";
	}
	
	public String cyrillicPairB()
	{
		return "щз";
	}
	
	public String cyrillicPairC()
	{
		return "йц";
	}
	
	public String cyrillicPairD()
	{
		return "нч";
	}
	
	public IconSprite createKeyLayout() 
	{	
		return new IconSprite( langsImage, layoutMode, columnDivisor, rowDivisor, 
				keyWidth, keyHeight );
	}

	public static String getKeyLetters( char i, GameCanvas canvas )
	{
		if (keyMap == null) {
			initKeyMap(canvas);
		}
		return (String) keyMap.get(new Character(i));
	}
	
	public static void initKeyMap( GameCanvas canvas ) {
		
		keyMap = new Hashtable();
		
		if(GameCanvas.platformName.startsWith("rim")) {
			if(canvas.height > canvas.width) {
				
				for(int i = 0; i < 10; i++) {
					keyMap.put(new Character((char)(i+'0')), GameCanvas.platform.cyrillicKeys()[i]);
				}
				
				keyMap.put(hashKey, "\u000f");
                
				keyMap.put(new Character('q'), GameCanvas.platform.cyrillicPairC());
				keyMap.put(new Character('a'), GameCanvas.platform.cyrillicPairA());
				keyMap.put(new Character('y'), GameCanvas.platform.cyrillicPairD());
				keyMap.put(new Character('o'), GameCanvas.platform.cyrillicPairB());
			}
		} else {
			keyMap.put(starKey, "\u000f");
			keyMap.put(hashKey, " #");
			
			
			for (int i = 0; i < 10; i++) {			    
			    keyMap.put(new Character((char) ('0' + i)), GameCanvas.platform.digitLetters()[i]);
			}

		if (GameCanvas.isNotified() || GameCanvas.platformName.startsWith("sie") || GameCanvas.platformName.startsWith("benq")) {

			keyMap.put(oneKey, " 1");
			keyMap.put(starKey, "*+.,?!1@'-_():;&/%#<=>\"$?");
			keyMap.put(zeroKey, " .,?!'\"0+-()@/:_");			
			keyMap.put(hashKey, "\u000f");
		

		} else if ( GameCanvas.platformName.startsWith("nokia") || GameCanvas.platformName.startsWith("lg") || GameCanvas.platformName.startsWith("vertu") ) {

			keyMap.put(oneKey, ".,?!'\"1-()@/:");
			keyMap.put(starKey, ".,?!1@'-_():;&/%*#+<=>\"$?");
			keyMap.put(zeroKey, " 0");
		
			keyMap.put(hashKey, "\u000f");
		}
	}
  }
}
