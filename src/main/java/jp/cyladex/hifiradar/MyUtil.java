/*
 * Static helpers that format Wi-Fi values as display strings: an int IPv4 address as dotted text
 * and a frequency in MHz as a channel number.
 */
package jp.cyladex.hifiradar;

public class MyUtil {

	public MyUtil() {
	}

	public static String getIpAddress(int ip) {
		String ipString;

		// A zero address is shown as "None".
		if (ip == 0) {
			ipString = "None";
		} else {
			// The lowest byte is printed first, so 0x0101A8C0 becomes 192.168.1.1.
			ipString = (((ip >> 0) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
					+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF));
		}

		return ipString;
	}

	/**
	 * Matches exact frequencies only. 2412 to 2472 in 5 MHz steps give channels 1 to 13, and 2484
	 * gives 14. 5180 to 5320 and 5500 to 5700 in 20 MHz steps give 36 to 64 and 100 to 140. For
	 * example, 2437 gives "6", and any unlisted value gives "999".
	 */
	public static String getChannelNumber(int freq){

		String p;

		switch(freq){
		case 2412:
			p="1";
		break;
		case 2417:
			p="2";
		break;
		case 2422:
			p="3";
		break;
		case 2427:
			p="4";
		break;
		case 2432:
			p="5";
		break;
		case 2437:
			p="6";
		break;
		case 2442:
			p="7";
		break;
		case 2447:
			p="8";
		break;
		case 2452:
			p="9";
		break;
		case 2457:
			p="10";
		break;
		case 2462:
			p="11";
		break;
		case 2467:
			p="12";
		break;
		case 2472:
			p="13";
		break;
		case 2484:
			p="14";
		break;
		case 5180:
			p="36";
		break;
		case 5200:
			p="40";
		break;
		case 5220:
			p="44";
		break;
		case 5240:
			p="48";
		break;
		case 5260:
			p="52";
		break;
		case 5280:
			p="56";
		break;
		case 5300:
			p="60";
		break;
		case 5320:
			p="64";
		break;
		case 5500:
			p="100";
		break;
		case 5520:
			p="104";
		break;
		case 5540:
			p="108";
		break;
		case 5560:
			p="112";
		break;
		case 5580:
			p="116";
		break;
		case 5600:
			p="120";
		break;
		case 5620:
			p="124";
		break;
		case 5640:
			p="128";
		break;
		case 5660:
			p="132";
		break;
		case 5680:
			p="136";
		break;
		case 5700:
			p="140";
		break;
		default:
			p="999";
		break;
		}
		
		return(p);
	}
	
}
