/*
 * Decodes HTML character references in a string: named ones through a fixed table from entity name
 * to character code, and decimal ones by parsing the number. The static table is filled once when
 * the class loads and is only read afterwards. decodeHtmlEntities scans each ampersand, pairs it
 * with the next semicolon unless another ampersand comes first, and either replaces the reference
 * with one char or copies it back unchanged, so text that is not a known reference survives as
 * written.
 */
package com.evvinia.lib.utility;

import java.util.HashMap;

public class HtmlEntities {
	/**
	 * Keys match exactly and by case, so "Agrave" and "agrave" or "lArr" and "larr" are distinct,
	 * and "AMP" finds nothing. Every stored code is at most 9830, so any named hit fits in one
	 * char.
	 */
	private static HashMap<String,Integer> entityCodes = new HashMap<String,Integer>();
	
	static {
	    // Latin-1 block: names mapped to the consecutive codes 160 through 255, one entry per
	    // code.
	    entityCodes.put("nbsp", new Integer(160));
	    entityCodes.put("iexcl", new Integer(161));
	    entityCodes.put("cent", new Integer(162));
	    entityCodes.put("pound", new Integer(163));
	    entityCodes.put("curren", new Integer(164));
	    entityCodes.put("yen", new Integer(165));
	    entityCodes.put("brvbar", new Integer(166));
	    entityCodes.put("sect", new Integer(167));
	    entityCodes.put("uml", new Integer(168));
	    entityCodes.put("copy", new Integer(169));
	    entityCodes.put("ordf", new Integer(170));
	    entityCodes.put("laquo", new Integer(171));
	    entityCodes.put("not", new Integer(172));
	    entityCodes.put("shy", new Integer(173));
	    entityCodes.put("reg", new Integer(174));
	    entityCodes.put("macr", new Integer(175));
	    entityCodes.put("deg", new Integer(176));
	    entityCodes.put("plusmn", new Integer(177));
	    entityCodes.put("sup2", new Integer(178));
	    entityCodes.put("sup3", new Integer(179));
	    entityCodes.put("acute", new Integer(180));
	    entityCodes.put("micro", new Integer(181));
	    entityCodes.put("para", new Integer(182));
	    entityCodes.put("middot", new Integer(183));
	    entityCodes.put("cedil", new Integer(184));
	    entityCodes.put("sup1", new Integer(185));
	    entityCodes.put("ordm", new Integer(186));
	    entityCodes.put("raquo", new Integer(187));
	    entityCodes.put("frac14", new Integer(188));
	    entityCodes.put("frac12", new Integer(189));
	    entityCodes.put("frac34", new Integer(190));
	    entityCodes.put("iquest", new Integer(191));
	    entityCodes.put("Agrave", new Integer(192));
	    entityCodes.put("Aacute", new Integer(193));
	    entityCodes.put("Acirc", new Integer(194));
	    entityCodes.put("Atilde", new Integer(195));
	    entityCodes.put("Auml", new Integer(196));
	    entityCodes.put("Aring", new Integer(197));
	    entityCodes.put("AElig", new Integer(198));
	    entityCodes.put("Ccedil", new Integer(199));
	    entityCodes.put("Egrave", new Integer(200));
	    entityCodes.put("Eacute", new Integer(201));
	    entityCodes.put("Ecirc", new Integer(202));
	    entityCodes.put("Euml", new Integer(203));
	    entityCodes.put("Igrave", new Integer(204));
	    entityCodes.put("Iacute", new Integer(205));
	    entityCodes.put("Icirc", new Integer(206));
	    entityCodes.put("Iuml", new Integer(207));
	    entityCodes.put("ETH", new Integer(208));
	    entityCodes.put("Ntilde", new Integer(209));
	    entityCodes.put("Ograve", new Integer(210));
	    entityCodes.put("Oacute", new Integer(211));
	    entityCodes.put("Ocirc", new Integer(212));
	    entityCodes.put("Otilde", new Integer(213));
	    entityCodes.put("Ouml", new Integer(214));
	    entityCodes.put("times", new Integer(215));
	    entityCodes.put("Oslash", new Integer(216));
	    entityCodes.put("Ugrave", new Integer(217));
	    entityCodes.put("Uacute", new Integer(218));
	    entityCodes.put("Ucirc", new Integer(219));
	    entityCodes.put("Uuml", new Integer(220));
	    entityCodes.put("Yacute", new Integer(221));
	    entityCodes.put("THORN", new Integer(222));
	    entityCodes.put("szlig", new Integer(223));
	    entityCodes.put("agrave", new Integer(224));
	    entityCodes.put("aacute", new Integer(225));
	    entityCodes.put("acirc", new Integer(226));
	    entityCodes.put("atilde", new Integer(227));
	    entityCodes.put("auml", new Integer(228));
	    entityCodes.put("aring", new Integer(229));
	    entityCodes.put("aelig", new Integer(230));
	    entityCodes.put("ccedil", new Integer(231));
	    entityCodes.put("egrave", new Integer(232));
	    entityCodes.put("eacute", new Integer(233));
	    entityCodes.put("ecirc", new Integer(234));
	    entityCodes.put("euml", new Integer(235));
	    entityCodes.put("igrave", new Integer(236));
	    entityCodes.put("iacute", new Integer(237));
	    entityCodes.put("icirc", new Integer(238));
	    entityCodes.put("iuml", new Integer(239));
	    entityCodes.put("eth", new Integer(240));
	    entityCodes.put("ntilde", new Integer(241));
	    entityCodes.put("ograve", new Integer(242));
	    entityCodes.put("oacute", new Integer(243));
	    entityCodes.put("ocirc", new Integer(244));
	    entityCodes.put("otilde", new Integer(245));
	    entityCodes.put("ouml", new Integer(246));
	    entityCodes.put("divide", new Integer(247));
	    entityCodes.put("oslash", new Integer(248));
	    entityCodes.put("ugrave", new Integer(249));
	    entityCodes.put("uacute", new Integer(250));
	    entityCodes.put("ucirc", new Integer(251));
	    entityCodes.put("uuml", new Integer(252));
	    entityCodes.put("yacute", new Integer(253));
	    entityCodes.put("thorn", new Integer(254));
	    entityCodes.put("yuml", new Integer(255));
	    // A single Latin letter entry, code 402, between the Latin-1 and Greek runs.
	    entityCodes.put("fnof", new Integer(402));
	    // Capital Greek letters from 913 to 937; 930 is absent, so the codes jump from Rho at 929
	    // to Sigma at 931.
	    entityCodes.put("Alpha", new Integer(913));
	    entityCodes.put("Beta", new Integer(914));
	    entityCodes.put("Gamma", new Integer(915));
	    entityCodes.put("Delta", new Integer(916));
	    entityCodes.put("Epsilon", new Integer(917));
	    entityCodes.put("Zeta", new Integer(918));
	    entityCodes.put("Eta", new Integer(919));
	    entityCodes.put("Theta", new Integer(920));
	    entityCodes.put("Iota", new Integer(921));
	    entityCodes.put("Kappa", new Integer(922));
	    entityCodes.put("Lambda", new Integer(923));
	    entityCodes.put("Mu", new Integer(924));
	    entityCodes.put("Nu", new Integer(925));
	    entityCodes.put("Xi", new Integer(926));
	    entityCodes.put("Omicron", new Integer(927));
	    entityCodes.put("Pi", new Integer(928));
	    entityCodes.put("Rho", new Integer(929));
	    entityCodes.put("Sigma", new Integer(931));
	    entityCodes.put("Tau", new Integer(932));
	    entityCodes.put("Upsilon", new Integer(933));
	    entityCodes.put("Phi", new Integer(934));
	    entityCodes.put("Chi", new Integer(935));
	    entityCodes.put("Psi", new Integer(936));
	    entityCodes.put("Omega", new Integer(937));
	    // Lowercase Greek from 945 to 969, with the final-form sigmaf at 962 next to sigma at 963.
	    entityCodes.put("alpha", new Integer(945));
	    entityCodes.put("beta", new Integer(946));
	    entityCodes.put("gamma", new Integer(947));
	    entityCodes.put("delta", new Integer(948));
	    entityCodes.put("epsilon", new Integer(949));
	    entityCodes.put("zeta", new Integer(950));
	    entityCodes.put("eta", new Integer(951));
	    entityCodes.put("theta", new Integer(952));
	    entityCodes.put("iota", new Integer(953));
	    entityCodes.put("kappa", new Integer(954));
	    entityCodes.put("lambda", new Integer(955));
	    entityCodes.put("mu", new Integer(956));
	    entityCodes.put("nu", new Integer(957));
	    entityCodes.put("xi", new Integer(958));
	    entityCodes.put("omicron", new Integer(959));
	    entityCodes.put("pi", new Integer(960));
	    entityCodes.put("rho", new Integer(961));
	    entityCodes.put("sigmaf", new Integer(962));
	    entityCodes.put("sigma", new Integer(963));
	    entityCodes.put("tau", new Integer(964));
	    entityCodes.put("upsilon", new Integer(965));
	    entityCodes.put("phi", new Integer(966));
	    entityCodes.put("chi", new Integer(967));
	    entityCodes.put("psi", new Integer(968));
	    entityCodes.put("omega", new Integer(969));
	    // Three Greek symbol variants outside the letter runs.
	    entityCodes.put("thetasym", new Integer(977));
	    entityCodes.put("upsih", new Integer(978));
	    entityCodes.put("piv", new Integer(982));
	    // General punctuation, letterlike symbols and arrows; names differing only by case, such
	    // as "prime" and "Prime" or "rarr" and "rArr", map to different codes.
	    entityCodes.put("bull", new Integer(8226));
	    entityCodes.put("hellip", new Integer(8230));
	    entityCodes.put("prime", new Integer(8242));
	    entityCodes.put("Prime", new Integer(8243));
	    entityCodes.put("oline", new Integer(8254));
	    entityCodes.put("frasl", new Integer(8260));
	    entityCodes.put("weierp", new Integer(8472));
	    // Entered after weierp although its code is lower; order in this block has no effect on
	    // lookups.
	    entityCodes.put("image", new Integer(8465));
	    entityCodes.put("real", new Integer(8476));
	    entityCodes.put("trade", new Integer(8482));
	    entityCodes.put("alefsym", new Integer(8501));
	    entityCodes.put("larr", new Integer(8592));
	    entityCodes.put("uarr", new Integer(8593));
	    entityCodes.put("rarr", new Integer(8594));
	    entityCodes.put("darr", new Integer(8595));
	    entityCodes.put("harr", new Integer(8596));
	    entityCodes.put("crarr", new Integer(8629));
	    entityCodes.put("lArr", new Integer(8656));
	    entityCodes.put("uArr", new Integer(8657));
	    entityCodes.put("rArr", new Integer(8658));
	    entityCodes.put("dArr", new Integer(8659));
	    entityCodes.put("hArr", new Integer(8660));
	    // Mathematical operators and technical symbols up to 9002, then a lozenge and the card
	    // suits.
	    entityCodes.put("forall", new Integer(8704));
	    entityCodes.put("part", new Integer(8706));
	    entityCodes.put("exist", new Integer(8707));
	    entityCodes.put("empty", new Integer(8709));
	    entityCodes.put("nabla", new Integer(8711));
	    entityCodes.put("isin", new Integer(8712));
	    entityCodes.put("notin", new Integer(8713));
	    entityCodes.put("ni", new Integer(8715));
	    entityCodes.put("prod", new Integer(8719));
	    entityCodes.put("sum", new Integer(8721));
	    entityCodes.put("minus", new Integer(8722));
	    entityCodes.put("lowast", new Integer(8727));
	    entityCodes.put("radic", new Integer(8730));
	    entityCodes.put("prop", new Integer(8733));
	    entityCodes.put("infin", new Integer(8734));
	    entityCodes.put("ang", new Integer(8736));
	    entityCodes.put("and", new Integer(8743));
	    entityCodes.put("or", new Integer(8744));
	    entityCodes.put("cap", new Integer(8745));
	    entityCodes.put("cup", new Integer(8746));
	    entityCodes.put("int", new Integer(8747));
	    entityCodes.put("there4", new Integer(8756));
	    entityCodes.put("sim", new Integer(8764));
	    entityCodes.put("cong", new Integer(8773));
	    entityCodes.put("asymp", new Integer(8776));
	    entityCodes.put("ne", new Integer(8800));
	    entityCodes.put("equiv", new Integer(8801));
	    entityCodes.put("le", new Integer(8804));
	    entityCodes.put("ge", new Integer(8805));
	    entityCodes.put("sub", new Integer(8834));
	    entityCodes.put("sup", new Integer(8835));
	    entityCodes.put("nsub", new Integer(8836));
	    entityCodes.put("sube", new Integer(8838));
	    entityCodes.put("supe", new Integer(8839));
	    entityCodes.put("oplus", new Integer(8853));
	    entityCodes.put("otimes", new Integer(8855));
	    entityCodes.put("perp", new Integer(8869));
	    entityCodes.put("sdot", new Integer(8901));
	    entityCodes.put("lceil", new Integer(8968));
	    entityCodes.put("rceil", new Integer(8969));
	    entityCodes.put("lfloor", new Integer(8970));
	    entityCodes.put("rfloor", new Integer(8971));
	    entityCodes.put("lang", new Integer(9001));
	    entityCodes.put("rang", new Integer(9002));
	    entityCodes.put("loz", new Integer(9674));
	    entityCodes.put("spades", new Integer(9824));
	    entityCodes.put("clubs", new Integer(9827));
	    entityCodes.put("hearts", new Integer(9829));
	    entityCodes.put("diams", new Integer(9830));
	    // The four markup escapes for quote, ampersand and the angle brackets come late in the
	    // block, which changes nothing since lookup is by key.
	    entityCodes.put("quot", new Integer(34));
	    entityCodes.put("amp", new Integer(38));
	    entityCodes.put("lt", new Integer(60));
	    entityCodes.put("gt", new Integer(62));
	    // Remaining Latin extended letters and modifier marks, followed by spaces, formatting
	    // marks, quotes, dashes and the euro sign.
	    entityCodes.put("OElig", new Integer(338));
	    entityCodes.put("oelig", new Integer(339));
	    entityCodes.put("Scaron", new Integer(352));
	    entityCodes.put("scaron", new Integer(353));
	    entityCodes.put("Yuml", new Integer(376));
	    entityCodes.put("circ", new Integer(710));
	    entityCodes.put("tilde", new Integer(732));
	    entityCodes.put("ensp", new Integer(8194));
	    entityCodes.put("emsp", new Integer(8195));
	    entityCodes.put("thinsp", new Integer(8201));
	    // The joiners and direction marks decode to characters that occupy no visible space.
	    entityCodes.put("zwnj", new Integer(8204));
	    entityCodes.put("zwj", new Integer(8205));
	    entityCodes.put("lrm", new Integer(8206));
	    entityCodes.put("rlm", new Integer(8207));
	    entityCodes.put("ndash", new Integer(8211));
	    entityCodes.put("mdash", new Integer(8212));
	    entityCodes.put("lsquo", new Integer(8216));
	    entityCodes.put("rsquo", new Integer(8217));
	    entityCodes.put("sbquo", new Integer(8218));
	    entityCodes.put("ldquo", new Integer(8220));
	    entityCodes.put("rdquo", new Integer(8221));
	    entityCodes.put("bdquo", new Integer(8222));
	    entityCodes.put("dagger", new Integer(8224));
	    entityCodes.put("Dagger", new Integer(8225));
	    entityCodes.put("permil", new Integer(8240));
	    entityCodes.put("lsaquo", new Integer(8249));
	    entityCodes.put("rsaquo", new Integer(8250));
	    entityCodes.put("euro", new Integer(8364));
	}
	
    /**
     * Decodes "&name;" and "&#123;" forms. Hex references such as "&#x41;" fail the integer parse
     * and are copied back as written. A null input throws at the first length call.
     */
    public static String decodeHtmlEntities(String input) {
    	//handles decimal numeric and named entities
		int ampOffset = -1;
		// Position of the next semicolon after the current ampersand, -1 when there is none.
		int semiOffset = -1;
		int nextAmpOffset = -1;
		// Start of the input not yet copied to output; it moves past each consumed reference.
		int prevSemiOffset = 0;
		int code = -1;
		String token = null;
		// Output never exceeds the input length, because each consumed reference shrinks to one
		// char or is rewritten as it was.
		StringBuffer output = new StringBuffer(input.length());

		// With no ampersand the loop is skipped and the final append copies the whole input.
		ampOffset = input.indexOf("&");
		while (ampOffset >= 0) {
			// A later ampersand before the next semicolon means this one starts no entity, so "a &
			// b &amp; c" keeps the first "&" as text and decodes only "&amp;".
			nextAmpOffset = input.indexOf("&",ampOffset + 1);
			semiOffset = input.indexOf(";",ampOffset + 1);
			// An ampersand with no later semicolon stays as text, and no later ampersand can find
			// one either, so the final append copies the rest.
			if (semiOffset != -1 && (nextAmpOffset == -1 || semiOffset < nextAmpOffset)) {
				// The token is everything between the two marks, spaces included, so "& amp;"
				// gives " amp", which is not a key and is copied back.
				token = input.substring(ampOffset + 1,semiOffset);
				// Reset for each token so the previous reference's code cannot carry into a failed
				// parse or an unknown name.
				code = -1;            
				try {
					// Only decimal numbers are parsed; Integer.parseInt also accepts a leading
					// sign, so "&#+65;" decodes to 'A' as well.
					if (token.startsWith("#")) {
						// For "&#65;" the token is "#65", which parses to 65 and becomes 'A'. An
						// empty "&#;" or a non-number throws and falls through as text.
						code = Integer.parseInt(token.substring(1));
					} else {
						// Unknown names leave code at -1 and are written back as found.
						if (entityCodes.containsKey(token)) {
							code = (Integer)entityCodes.get(token);
						}
					}
				} catch (NumberFormatException e) {
					//treat it like a string
				}
                
				// Copies plain text since the last consumed reference, including ampersands
				// skipped earlier. For "a & b &amp; c" this appends "a & b " before the '&' char,
				// and the final append adds " c".
				output.append(input.substring(prevSemiOffset,ampOffset));
				// A single char holds only 0..65535; larger or negative numbers, such as
				// "&#128512;" or "&#-5;", are written back unchanged rather than cut down to 16
				// bits.
				if (code >= 0 && code <= 65535) {
					// Code 0 passes the range check, so "&#0;" yields a NUL char.
					output.append((char)code);
				} else {
					// Rebuilt from the token, this reproduces the original reference text.
					output.append("&").append(token).append(";");
				}
				// Resumes copying after the semicolon so the consumed reference is not copied
				// again.
				prevSemiOffset = semiOffset + 1;
			}
			// When a reference was consumed its semicolon came before nextAmpOffset, so the next
			// ampersand lies after it and scanning never overlaps.
			ampOffset = nextAmpOffset;
		}
		// Appends the tail after the last consumed reference, or the whole input when none was
		// consumed.
		output.append(input.substring(prevSemiOffset));
        return output.toString();
    }
}
