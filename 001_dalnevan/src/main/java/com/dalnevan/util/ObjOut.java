package com.dalnevan.util;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/** objects & basic overall text/html dumping tool.
 * 
 * This is a simple but almost complete out-of-the-box object dumping tool.
 * It comes with
 * <ol>
 * <li>a (limited) pruning system to avoid unnecessary output,</li>
 * <li>an fast (inlined) and easy pluging infrastructure to have other 
 * classes handled specifically,</li>
 * <li>a lot of flexible options to have some good looking output quickly</li>
 * <li>and close to zero dependeny.</li>
 * </ol>
 * 
 * It is very useful to see what's going under the hood while debugging a program, 
 * or more simply than a line-torn toString() to trace objects status, or to 
 * generate visual reports to qualify and track the (convoluted) paths and use of 
 * objects.
 * 
 * Note that simple text output may be quite dense, and this 
 * dumper does not provide with fancy interactive object tree
 * nor clever speadheets, that's for specialed class to provide perhaps.
 * Using html is often renderer than text.
 */
public class ObjOut
{
	
//
// one-time constants
// 
	
	/** UTF-8 alias */
	private static final String UTF8 = "UTF-8";

	
	/** a field comparator to *alphabetically* sort the fields, for easier output checks */
	private static final class FieldComparator implements Serializable,Comparator<Field>
	{
		private static final long serialVersionUID = 1L;
		public static final FieldComparator INSTANCE = new FieldComparator();
		public final int compare (Field o1,Field o2) {return o1.getName().compareTo(o2.getName());}	
	}
		
	
	/** handlers known instances by class */
	final protected HashMap <Class<?>,Handler> knownHandlers = new HashMap<Class<?>,Handler>(1000);	
	
	/** fields known instances by class */
	final static protected HashMap <Class<?>,Field[]> knownFields = new HashMap<Class<?>,Field[]>(1000);	// in static for now, since statics info is kept up to date atm
																										
	
				
	
	
//
// runtime params / options
// 
	/** pruning rules list */
	protected ArrayList<Pair<String, Boolean>> pruningRules;	
	/** default pruning rules */
	{
		// Each instance starts with java. and javax. classes pruned.
		pruningRules = new ArrayList<Pair<String,Boolean>>();
		pruningRules.add(new Pair<String, Boolean>("java.", true));
		pruningRules.add(new Pair<String, Boolean>("javax.", true));
	}
															// pruning system to prevent unwanted info to appear
	protected PrintStream ps = System.out;							// outputter
	protected boolean mustClose = false;							// true if the PrintStream must be cleaned
	protected int maxLevel = 15;									// max number of indentations
		
	/** reset all pruning rules. 
	 * Does not modify output.
	 * 
	 * @return myself */
	public ObjOut resetPruning()
	{
		this.pruningRules.clear();
		// Cached handlers were chosen under the old rules, so they are dropped along with them.
		knownHandlers.clear();
		
		return this;
	}
	
	/** ad more pruning rules.
	 * Try to stop printing non-necessary stuff, mainly referencing otherwise.
	 * The first character of each rule is a marker: '-' prunes the classes that match the pattern,
	 * any other character lets them be expanded.
	 * Note that most common classes are automatically avoided (java. & javax.). 
	 * 
	 * @param pruningExp comma-separated list of marker-prefixed start-class prefixes. Use '-' to stop dumping the classes that match the rule.
	 * @return myself */
	public ObjOut prune (String pruningExp)
	{
		for (String s:pruningExp.split(",")) 
		{
			// The first character is only a marker and is dropped: "-com.foo" gives ("com.foo",
			// true), "+com.foo" gives ("com.foo", false). An empty segment, as in "a,,b", makes
			// charAt(0) throw StringIndexOutOfBoundsException.
			boolean pruneWhenTrue = s.charAt(0) == '-';
			pruningRules.add(new Pair<String, Boolean>(s.substring(1), pruneWhenTrue));
		}
		// Pruning decides which handler a class gets (BLINDREFS), and handlers are cached per
		// class, so the cache must be rebuilt.
		knownHandlers.clear();
		return this;
	}
	
	protected boolean includeStatic = false;							// dump the static in the object's fields list ? (some problems with them, currently skipped)
	
	/** adds static fields. This method is here to be past and forget if you know
	 * the constraints associated to static fields being dumped (recursion).
	 * 
	 * @return myself 
	 */
	public ObjOut statics ()
	{
		this.includeStatic = true;
		return this;
	} 
	
	/** do not show static fields. This is the default setting. 
	 * @return myself */
	public ObjOut noStatics ()
	{
		this.includeStatic = false;
		return this;
	} 
	
	/** Asociated the given output with the dumper as next target.
	 * Note that the previous data is not lost.
	 * 
	 * @param ps print stream to print to
	 * @param mustClose true if this stream must be closed when not needed anymore 
	 * @return myself 
	 */
	public ObjOut to(PrintStream ps,boolean mustClose)
	{
		// A stream this instance owns is closed before it is replaced; a borrowed one is left
		// open.
		if (this.mustClose && this.ps != null) this.ps.close();
		this.ps = ps;		
		this.mustClose = mustClose;
		
		return this;
	}	
	
	/** creates a new ObjOut with the given Writer as output.
	 * Note that as opposed to all other builder methods, this one returns
	 * a new ObjOut instance, not [modifies and] returns current instance.
	 * 
	 * @param writer output stream as Writer
	 * @param mustClose true if this stream must be closed when not needed anymore 
	 * @return a new ObjOut instance
	 */
	public static ObjOut to(final Writer writer,boolean mustClose)
	{
		// On a fresh instance ps is System.out and mustClose is false, so nothing gets closed; ps
		// is then null until set below.
		ObjOut oo = new ObjOut().to((PrintStream)null,false);
		
		try
		{
			OutputStream os = new OutputStream()
			{
				// Bytes are decoded as UTF-8 to match the charset the PrintStream encodes with.
				@Override public final void write (byte[] b, int off, int len)  throws IOException {writer.write(new String (b, off, len, UTF8));}			// do not use default charset
				@Override public final void write (int b) throws IOException {writer.write(b);}
				// Closing or flushing the PrintStream reaches the Writer.
				@Override public final void flush () throws IOException {writer.flush();}
				@Override public final void close () throws IOException {writer.close();}
			};
			// Every Java platform must support UTF-8, so the UnsupportedEncodingException branch
			// cannot run.
			oo.ps = new PrintStream(os,false,UTF8);				// uses UTF-8, never fails
			oo.mustClose = mustClose;
		}
		catch (IOException exc)
		{
			// never fails
		}
		
		return oo; 
	}			
	
	/** creates a new ObjOut with the given output as target. It uses UTF-8 charset.
	 * Note that as opposed to all other builder methods, this one returns a new ObjOut
	 * using the given source to set as output.
	 * 
	 * @param os output stream
	 * @param mustClose true if this stream must be closed when not needed anymore  
	 * @return a new ObjOut instance
	 */
	public static ObjOut to(OutputStream os,boolean mustClose)
	{
		ObjOut oo = new ObjOut().to((PrintStream)null,false);
		
		try
		{
			oo.ps = new PrintStream(os,false,UTF8);				// uses UTF-8, never fails
			oo.mustClose = mustClose;
		}
		catch (IOException exc)
		{
			// never fails
		}
		
		return oo; 
	}	
	
	/** creates a new ObjOut with the given file as output.
	 * Note that as opposed to all other builder methods, this one returns a new ObjOut
	 * using the given (existing) file to set as output (buffered, UTF-8).
	 *
	 * @param f file to write to (overwritten if existing or created)
	 * @return a new ObjOut instance (with arg file as output) 
	 */
	public static ObjOut to(File f)
	{
		ObjOut oo = new ObjOut().to((PrintStream)null,false);
		
		try
		{
			// If the file cannot be opened, the instance below keeps ps null, and every dump
			// returns "skipped outputting".
			return to (new BufferedOutputStream(new FileOutputStream (f)),true);
		}
		catch (IOException exc)
		{
			return oo;	// empty (= ps = null) but nothing is wrong in fact
		}
		
	}	
	
	/** creates a new output file with the given filename.
	 * When a file existed witht that name, it is erased prior to the operation.
	 * 
	 * @param fileName file name for output
	 * @return a new ObjOut with filename as output
	 */
	public static ObjOut to (String fileName) {return to(new File(fileName));}
	
	/** enter triggered objects that will not be displayed during regular operation.
	 * 
	 * This method allows to create "triggers" to not let go of some objects during dump
	 * operations. This can be used to prevent chained dumps, typically when used in pair
	 * with a logger.
	 * 
	 * A sensible usage follow the following pattern:
	 * <ul>
	 *  <li>guess some "endpoint" objects (often toplevel ones)</li> 
	 *  <li>call {@link #skip(Object...)} with these endpoints, prior to the dump calls</li>
	 *  <li>call any number of {@link #dumpWithMem(boolean, Object...)} without forgetting memory</li>
	 * </ul>  
	 * 
	 * duplicate triggers are ignored.
	 * 
	 * @param varargs objects to exclude from output. can be null, or contains null values
	 * @return myself
	 */
	public ObjOut skip (Object... varargs)
	{
		// "bogus object"s are not printed, and are prevented ti appear when drilling down
		if (varargs != null && varargs.length > 0) 
			for (Object o:varargs) if (o != null) assignOrRetrieveOid(o);
		
		return this;
	}
	
	/** dumps the given objects, forgetting previously seen objects first.
	 * 
	 * @param varargs the objects (or null) to dump
	 * @return short summary about what happened
	 */
	public String dump (Object... varargs)
	{
		return dumpWithMem(true,varargs);
	}
	
	/** dump object - optionnaly without "forget memory".
	 * This is mostly equivalent to {@link #dump(Object...)} but accepts
	 * a flag for wheter or not to flush internals between successive dumps.
	 * 
	 * Don't use if unless you're sure what you're doing: memory flush must
	 * be to prevent big memory usage for no reason. 
	 * 
	 * @param forgetMemory true to flush the "objects seen"
	 * @param varargs the objects (or null) to dump
	 * @return short summary about what happened
	 */
	public String dumpWithMem (boolean forgetMemory,Object... varargs)
	{
		if (ps != null && varargs != null && varargs.length > 0) 
		{
			// With forgetMemory false, objects registered by skip() stay in seen and print only as
			// "@n@[seen]" references. seen and equs are cleared together, so equs never refers
			// to an oid that seen no longer holds.
			if (forgetMemory) {this.seen.clear(); if (equs != null) equs.clear();}
			maxLevelReached = -1; numLevelExceeded = 0; numExceptions = 0;
			
			odrv.begin();

			for (int i=0;i<varargs.length;i++) 
			{
				// level restarts at 0 for each argument; labels are 1-based positions in the
				// argument list.
				level = 0;
				dump(String.valueOf(i+1),null,varargs[i],true);
			}		

			odrv.end();
			
			// An owned stream is closed after a single dump and output falls back to System.out,
			// so later dumps on this instance go to the console.
			if (mustClose) {ps.close();ps = System.out;mustClose = false;}
			
			return seen.size()+" objects seen, maxLevel="+maxLevelReached+" ("+numLevelExceeded+" exceeded) exceptions="+numExceptions;
		}
		else return "skipped outputting";
	}
	
	/** dumps a specific field for the given object.
	 * 
	 * @param o the object
	 * @param field field (if existing)
	 * @return "** no such field **" if not found or any desriptive string (including the nested expansed object's fields)
	 */
	public String dumpField (Object o, String field)
	{
		try
		{
			// Fields come from the runtime class and include superclass and static fields. A null
			// o throws inside the try and ends as "** no such field **".
			Field fields[] = rawGetFieldsFor(o,o.getClass());		// NB: do not use the static cache
			for (int j=0,l=fields.length;j<l;j++)
			{
				Field f = fields[j];
				if (f.getName().equals(field))
				{
					Object v = f.get(o);
					// This goes through dump(Object...): it clears seen, writes the value to ps,
					// and returns the summary line, not the dumped text. If mustClose is set, ps
					// is closed and reset to System.out.
					return dump(v);		
				}
			}
		}
		catch (Exception exc)
		{
			// eat
		}
		
		return "** no such field **";
	}	
	
	/** true if the class name matches the pruning rules.
	 * 
	 * @param className class to test
	 * @return pruning flag (on the first match of a rqules, not in sequence) 
	 */
	protected boolean shouldPrune (String className)
	{
		// The first rule whose prefix matches decides, in insertion order. The defaults "java."
		// and "javax." come first, so prune("+java.util.") adds ("java.util.", false) but "java."
		// still matches first and java.util classes stay pruned. No match means the class is
		// expanded.
		for (Pair<String, Boolean> pair:pruningRules) if (className.startsWith(pair.first)) return pair.second;
		return false;
	}
	
	/** prints class, adds specific class markups. */
	protected void prclass (Class<?> cl)
	{
		// Printed as '*' so declared Object types stay short.
		if (cl == Object.class) 							// to prevent output to grow without limit
			ps.print('*');					
		else if (StdHandler.SPECIAL.contains(cl))			// prints simple names for known types
			ps.print(cl.getSimpleName());						
		else if (cl.isArray())
		{
			prclass(cl.getComponentType());
			ps.print("[]");
		}
		else ps.print(cl.getName());						// regular named class 
	}
	
	/** interface with alternate handers. */
	protected interface Handler
	{
		/** when true, the handled DOES NOT go drill-down, ad printing a value is done.
		 * This is ised to know without further probing if an object can recursiveely drill down.
		 * @return true if printing a simple value
		 */
		boolean isValue ();
		
		/** prints the handled nature of the object, and returns true if a drill down was 
		 * actually possible (more than one elts)
		 * 
		 * @param oe the ObjOut calller object - gibes access to other methods
		 * @param o  the concerned object
		 * @param c type of the object to work with
		 * @return flag activated when drill down is required, under certain conditions
		 */
		boolean prSize (ObjOut oe,Object o,Class<?> c);
		
		/** once {@link #prSize(ObjOut, Object, Class)} has returned true,
		 * the deeper contents is displayed using this method.
		 * 
		 * @param oe caller ObjOut
		 * @param o the object to get info from
		 * @param c type of the object
		 */
		void drillDown (ObjOut oe,Object o,Class<?> c);
	}
	
	/** standard known handlers for known object families */
	protected enum StdHandler implements Handler
	{
		/** basic handler */
		VALUE 
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o)
			{
				// SPECIAL.contains tests exact classes: Number.class matches only Number itself,
				// not its subclasses such as BigDecimal.
				if (!c.isPrimitive() && !c.isEnum() && !SPECIAL.contains(c)) 
					return false;
				else
					return true;
			}
			
			public final boolean isValue () {return true;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) {return false;}
			public final void drillDown (ObjOut oe,Object o,Class<?> c) {/*none*/}

		},
		BUFFERS
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o)
			{
				if (c == StringBuffer.class || c == StringBuilder.class) 			
					return true;
				else
					return false;
			}

			public final boolean isValue () {return false;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c)
			{
				int len = ((CharSequence)o).length();
				oe.ps.print('[');oe.ps.print(len);oe.ps.print(']');
				if (len > 0) return true; else return false;
			}
			
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
			{
				oe.odrv.indent();
				oe.odrv.rawPrintValue(c, o);
				oe.ps.println();
			}
		},
		VALARRAYS
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o)
			{
				Class<?> cc;
				if (c.isArray() && ((cc=c.getComponentType()).isPrimitive() || cc.isEnum())) 
					return true;
				else
					return false;
			}

			public final boolean isValue () {return false;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) 
			{
				oe.ps.print('[');
				int len = Array.getLength(o); oe.ps.print(len);
				oe.ps.print(']');
				
				if (len > 0) return true; else return false;
			}
			
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
			{
				int l = Array.getLength(o);
				boolean truncated = false;
				// At most 5000 elements are printed, with "(truncated)" appended.
				if (l > 5000) {truncated = true;l=5000;}			// for overflow problems
		
				Object ov;Class<?>cc=c.getComponentType();
				oe.odrv.indent();
				for (int i=0;i<l;i++) 
				{
					ov = Array.get(o, i);
					oe.odrv.rawPrintValue(cc, ov);
					if (i+1<l) oe.ps.print(", ");
				}
				if (truncated) oe.ps.print("(truncated)");
				oe.ps.println();				
			}
		},
		REFARRAYS
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o)
			{
				if (c.isArray()) 					// not primitive array
					return true;
				else
					return false;
			}

			public final boolean isValue () {return false;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) 
			{
				oe.ps.print('[');
				int len = Array.getLength(o); oe.ps.print(len);
				oe.ps.print(']');
				
				if (len > 0) return true; else return false;
		
			}
			
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
			{
				// Reaching REFARRAYS means the component type is neither primitive nor enum, so
				// the array can always be cast to Object[].
				Object [] os = (Object[])o;
				Class<?> cc = c.getComponentType();
				drillDownCollection(oe, Arrays.asList(os), cc);		// use other collection method to factorize
			}
		},
		MAPS
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o)
			{	
				if (Map.class.isAssignableFrom(c)) 			
					return true;
				else
					return false;
			}

			public final boolean isValue () {return false;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) 
			{
				oe.ps.print('[');
				int len = ((Map<?,?>)o).size(); oe.ps.print(len);
				oe.ps.print(']');
				
				if (len > 0) return true; else return false;
		
			}
			
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
			{
				Map<?,?> son = (Map<?,?>)o;
				
			 	Set<?> es = son.entrySet();
			 	Map.Entry<?,?> e;
			 	
			 	Iterator<?>ei = es.iterator();
			 	while (ei.hasNext())
			 	{
			 		e = (Map.Entry<?, ?>) ei.next();
			 		// The key is printed without a newline so the value follows on the same line,
			 		// with no label.
			 		oe.dump("key", null, e.getKey(), false);
			 		oe.dump(null, null, e.getValue(),true);
			 	}
			}
		},
		COLLECTIONS 
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o)
			{	
				if (Collection.class.isAssignableFrom(c)) 			
					return true;
				else
					return false;
			}

			public final boolean isValue () {return false;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) 
			{
				oe.ps.print('[');
				int len = ((Collection<?>)o).size(); oe.ps.print(len);
				oe.ps.print(']');
				
				if (len > 0) return true; else return false;
		
			}
			
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
			{
				Collection<?> os = (Collection<?>)o;
				drillDownCollection(oe, os, null);
			}	

		},
		BLINDREFS
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o) 
				{return oe.shouldPrune(c.getName());}

			public final boolean isValue () {return false;}
			
			// Returning false stops dump() right after the oid and class name, so pruned objects
			// never expand.
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) {return false;}
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
				{oe.dump("non-expansed",null,o.toString(),true);}
		},
		REFS
		{
			public  final boolean canDealWith (ObjOut oe,Class<?> c,Object o) {return true;}

			public final boolean isValue () {return false;}
			
			public final boolean prSize (ObjOut oe,Object o,Class<?> c) 
			{if (oe.getFieldsFor(o, c).length > 0) return true; else return false;}
			
			public final void drillDown (ObjOut oe,Object o,Class<?> c) 
			{
				Field [] fs = oe.getFieldsFor(o, c);
				Field f;
				boolean isStatic,printIt;
				Object value; String name;
			
				for (int i=0,l=fs.length;i<l;i++)
				{
					f = fs[i];
					isStatic = Modifier.isStatic (f.getModifiers());
					printIt = true;
					if (!oe.includeStatic && isStatic) printIt = false;
					
					if (printIt)
					{
						try
						{
							value = f.get(o);
						}
						catch (Exception exc)
						{
							oe.numExceptions++;
							value = "**ex**"+exc;
						}
						
						name = f.getName();
						if (isStatic) name = "STATIC "+name;
						oe.dump(name,f.getType(),value,true);
					}
				}
			}
		};
		
		// common subroutine available to all
		protected void drillDownCollection (ObjOut oe,Collection<?> os,Class<?> c)
		{
			Object o1;
			int i = 0;
			for (Iterator<?> it = os.iterator();it.hasNext();i++)
			{
				o1 = it.next();
				oe.odrv.indent();
				oe.ps.print(i);oe.ps.print(':');
				oe.dump(null,c,o1,true);
			}
		}
		
		/** checks the handler can deal with the given class/object. Ususally, the object itself is not required.
		 * @param oe the ObjOut objet currently in use. Can be used to access other methods.
		 * @param c class info (the most important one)
		 * @param o object if available (most of the time it is)
		 * @return true if it applies
		 */
		public abstract boolean canDealWith(ObjOut oe, Class<?> c, Object o);
		
		//
		// shared cache objects
		//
		protected static final HashSet<Class<?>> SPECIAL = new HashSet<Class<?>>();
		static
		{
			SPECIAL.add(String.class);
			SPECIAL.add(Character.class);
			SPECIAL.add(Byte.class);
			SPECIAL.add(Short.class);
			SPECIAL.add(Integer.class);
			SPECIAL.add(Long.class);
			SPECIAL.add(Double.class);
			SPECIAL.add(Float.class);
			SPECIAL.add(Boolean.class);
			SPECIAL.add(Number.class);
			SPECIAL.add(Date.class);
			SPECIAL.add(Class.class);
		}
	}								
	
	/** returns the handler for the class - immediate if known */
	protected Handler getHandlerFor (Object o,Class<?> c) 
	{
		Handler h = knownHandlers.get(c);
		if (h == null)
		{
			// The first handler in declaration order whose canDealWith accepts the class wins, so
			// the enum order is a rule: VALUE before all, VALARRAYS before REFARRAYS (which takes
			// any array), BLINDREFS before REFS. REFS accepts everything, so h is never null. The
			// choice is cached per class, which is why changing pruning rules must clear
			// knownHandlers.
			for (StdHandler sh:StdHandler.values()) if (sh.canDealWith(this, c, o)) {h = sh;break;}		// works bcse REFS always true....
			knownHandlers.put(c, h);
			return h;
		}
		else
			return h;
	}	
	

//
// specific driver, to dump objects of specific nature (eg html-related)
// this is also where text dumping shuld occur  
//
	
	/** base class for all drivers */
	protected class OutputDriver
	{
		protected void begin () {}
		protected void end () {}
		protected void rawPrintValue (Class<?> c,Object o) {ps.print(o);}
		protected void printoid(Integer oid,boolean ref) {ps.print('@');ps.print(oid);ps.print('@');if (ref) ps.print("[seen]");}
		/**
		 * Three spaces per level.
		 */
		protected void indent () {for (int i=0;i<level;i++) ps.print("   ");}
		protected void leaveObjectContent(boolean endl) {ps.print('}');if (endl) ps.println();}
		protected void enterObjectContent(Object o) {ps.println('{');}
	}
	
	/** html-enabled output (uses text - default - one-line stuff) */
	protected  class OutputDriverHtml extends OutputDriver
	{
		LinkedList<Object> stack = new LinkedList<Object>();		//  stack of levels (to have an idea of levels of objects)
		
		@Override protected void begin () {ps.println("<html><body><pre>");}
		@Override protected void end () {ps.println("</pre></body></html>");}
		
		/** ends an object */
		@Override 
		protected void leaveObjectContent (boolean endWithNewLine) 
		{ 
			Integer oid;boolean epop=false;
			if (epop = !stack.isEmpty()) 
			{
				oid = assignOrRetrieveOid(stack.pop());
				// Places this object's end anchor, then opens a link back to its start so the
				// closing brace jumps to the opening one.
				prstartlinkfromoid(oid, false, false);				// ends parent one-step-earlier link
				ps.print("</a>");			
				prstartlinkfromoid(oid, true, true);				// prints start of self on the way even earlier
				
			}
			super.leaveObjectContent(false);						// brace on next line
			if (epop) ps.print("</a>");
			
			// After the pop, "^" points to the enclosing object still open, if any.
			if (!stack.isEmpty()) {prstartlink(stack.peek(),true,true);ps.print("^</a>");}
			
			if (endWithNewLine) ps.println();
		}
		
		/** starts an object.
		 * link for the current object must exist - since that's the parent link (or closing might fail) 
		 */
		@Override 
		protected void enterObjectContent(Object o) 
		{
			Object p = null;
			if (!stack.isEmpty()) 	p = stack.peek();
			stack.push(o);
			
			prstartlink(o,true,false);
			// The opening brace links to this object's end anchor ("<oid>e"), and "^" links to the
			// parent's start.
			ps.print("{</a>");				// system for end-link points to parent, for easy nav.
			if (p != null) {prstartlink(p,true,true);ps.print("^</a>");}
			ps.println();
		}		
		
		/** prints the oid immediately, then set a link on it's own line */
		@Override protected void printoid(Integer oid,boolean ref) {prstartlinkfromoid(oid, ref, true);super.printoid(oid, ref);ps.append("</a>");} 
		
		/** prints the raw values, escaping form html needs when necessary */
		@Override protected void rawPrintValue (Class<?> c,Object o)
		{
			if (c==String.class || CharSequence.class.isAssignableFrom(c)) 				// strings
			{
				CharSequence cs = (CharSequence) o;
				for (int i=0;i<cs.length();i++) prChar(cs.charAt(i));
			}	
			else if (c == Character.class || c == char.class) 		// char alone or in a char[] => works here bcse not null
				prChar((Character)o);
			else
				super.rawPrintValue(c,o);
		}					

		/** prints a char as char or html entity */
		protected void prChar (char x) {if (x == '&') ps.append("&amp;");else if (x=='<') ps.append("&lt;");else ps.append(x);}
		
		/** print the link to (potentially) followable object */
		protected void prstartlink (Object o,boolean ref,boolean begin) {if (o != null) prstartlinkfromoid(assignOrRetrieveOid(o),ref,begin);}
		
		/** prints a start link. p
		 * Note that it prints an optional begin label - this is used to jump to the local "end section",
		 * ie the location where the closing braces is shown
		 * 
		 * @param oid id to use
		 * @param ref if for reference to existing value - otherwise it's the beginning of a section
		 * @param begin begin-of-section flag
		 */
		protected void prstartlinkfromoid (Integer oid,boolean ref,boolean begin)
		{
			if (ref) ps.append("<a href=\"#"); else ps.append("<a name=\"");
			ps.print(oid);
			if (!begin) ps.append('e');			
			ps.append("\">");
		}
	}
		
	
//
// Configurers. You should not use them concurrently, bcse of driver caution for html, which uses a stack
// This would break when a driver was inited in the middle of a dump
//	
	
	/** max level getter (for eclipse). */
	public int getMaxLevel() {return maxLevel;}
	
	/** max level setter (for eclipse). 
	 * @return myself 
	 */
	public ObjOut setMaxLevel(int maxLevel) 
	{
		this.maxLevel = maxLevel; 
		return this;
	}	
	
	/** ObjOut instance with html capabilities. (here markers are <a> as water-tight as possible) */
	public ObjOut html ()
	{
		odrv = new OutputDriverHtml();
		return this;
	}

	/** ObjOut instance with basic text capabilities (no markup, no linking) */
	public ObjOut text ()
	{
		odrv = new OutputDriver();
		return this;
	}
	
//
//
// string creations
//
	
	/** creates a new ObjOut to dump the given object (and depending of the given level) 
	 * 
	 * Note that different ObjOut could be necessayr to create a "full" dump, since
	 * the objects dumped are logically memorized to prevent infinite loops or too
	 * long outputs - which may force you to create a new ObjOut to be sure something
	 * is dumped (or create anew ObjOut each time).
	 * 
	 * @param o object to dump
	 * @param maxLevel maximum level
	 * @return a string representation
	 */
	public static String toString (Object o,int maxLevel)
	{
		// The Writer is not owned, so the dump does not close it; dump's summary return value is
		// ignored and the text is read back from the writer.
		CharArrayWriter car = new CharArrayWriter(10000);
		to(car,false).setMaxLevel(maxLevel).dump(o);
		return car.toString();		
	}
	
	/**  creates a new ObjOut to dump the given object 
	 * @see #toString(Object, int)
	 * @param o object to dump
	 * @return a string representation (some strings may be truncated by java)
	 */
	public static String toString (Object o)
	{
		CharArrayWriter car = new CharArrayWriter(10000);
		to(car,false).dump(o);
		return car.toString();	
	}
	
	/** output drivers. required for dumping basic data/objects, text by default, changed via {@link #html()} / {@link #text()} */  
	protected OutputDriver odrv = new OutputDriver();							
			
	
	
	
//
// common & bookeeping info
//
	/** when certain objects where already printed (prevents duplicate dump & looping output) */
	protected IdentityHashMap<Object,Integer> seen = new IdentityHashMap<Object, Integer>(5000);

	/** object equalities seen against previous object lists */
	protected HashMap<Object,Object> equs = new HashMap<Object, Object>(500);

	/** current object level during dump (personal) */
	protected int level = 0;

	protected int maxLevelReached = -1;							// to know...
	protected int numExceptions = 0;							// to register errors
	protected int numLevelExceeded = 0;			// nb of time the level was exceeded
	
	
//
// content printing subroutines
//

	/** when drilling down, returns true when the level allows one more descending level
	 * (otherwise prints "elided" )
	 * 
	 * @return true when succeeded 
	*/	
	protected boolean enterObjectContent (Object o,Class<?> c)
	{
		// A maxLevel of 15 allows at most 15 nested open braces; with 0 every expandable object is
		// elided.
		if (level < getMaxLevel()) 
		{
			odrv.enterObjectContent(o);
			level++;
			if (maxLevelReached < level) maxLevelReached = level;
			return true;
		}
		else
		{
			ps.print("[elided]");
			numLevelExceeded++;
			return false;
		}
	}
		
	/** end of indent/content system - must match presence level is below zero.
	 * (only when successfully eneterObjectContent()) */ 
	protected void leaveObjectContent (boolean endWithNewLine)
	{
		// level drops before indenting so the closing brace lines up with the line that opened it.
		level--;odrv.indent();odrv.leaveObjectContent(endWithNewLine);
	}	
		
	
	/** assigns an objectId to the given object - does not look in "seen".
	 * 
	 * @param o object to dump 
	 * @return the oid attached
	 */
	protected Integer assignOid (Object o)
	{
		// Oids are 1, 2, 3... in order of first sight. This holds only because seen loses entries
		// all at once (clear), never one by one. After skip(a, b) on an empty map, a is 1 and b is
		// 2.
		Integer oid = seen.size()+1;
		seen.put(o, oid);
		return oid;
	}
	
	/** assigns or retrieved the oid for that ibject (first look at "seen").
	 * 
	 * @param o object to dump, cannot be null not primitive (and maybe also not enum...) - primitives badly mix with "old API" such as IdentityHashMap
	 * @return the oid attached
	 */
	protected Integer assignOrRetrieveOid (Object o) 
	{
		Integer oid = seen.get(o);
		if (oid == null) 
			return assignOid(o);
		else
			return oid;
	}
	
	/** real dump method.
	 * Dumps the given value (and eventual content, depending on the nature of the object)
	 * 
	 * @param mkey label of the object to dump (for maps, or parent type)
	 * @param cexp expected class for the current entry
	 * @param o value (maybe null) to dump
	 * @param endWithNewLine added "virtual CR" ajout
	 */											
	protected void dump (String mkey,Class<?> cexp,Object o,boolean endWithNewLine)
	{
		
		if (mkey != null) {odrv.indent();ps.print(mkey);}
		if (cexp != null) {ps.print('[');prclass(cexp);ps.print(']');}
		ps.print('=');

		// printing object
		
		if (o == null) // null case
		{  
			ps.print("null");
			if (endWithNewLine) ps.println();
		}
		else // valid object - continues to object info now
		{
			Class<?> co = o.getClass();
			Handler h = getHandlerFor(o, co);
			Integer oid;
			
			if (h.isValue())
			{
				// A primitive declared type always differs from its boxed runtime class (an int
				// field holds an Integer), so no class name is printed in that case.
				if (co != cexp && (cexp == null || !cexp.isPrimitive())) {prclass(co);ps.print(' ');}			// polymorphism detected
				printValue(co, o,endWithNewLine);
			}
			else
			{
				// seen works by identity, so equal but distinct objects each get their own oid;
				// checkEqualities links them instead.
				if ((oid = seen.get(o)) != null)				// already seen?
				{
					odrv.printoid(oid,true);
					// does not print newline since no other is printed (...)
				}
				else
				{
					// The oid is assigned before drilling down, so a cycle back to this object
					// prints as a reference instead of recursing.
					oid = assignOid(o);// creates the @name@
					odrv.printoid(oid,false);
					
					checkEqualities (co,o);
										
					if (co != cexp) {prclass(co);ps.print(' ');}			// polymorphism detected
					// prSize runs first and always prints the size. An empty container returns
					// false and gets no braces. Past the level limit only "[elided]" follows the
					// size.
					if (h.prSize(this, o, co) && enterObjectContent(o, co))	// check max levels
					{
						try {h.drillDown(this, o, co);}
						catch (Exception exc) {numExceptions++;ps.println("**drill down threw "+exc+"**");} 
						// Reached only when enterObjectContent succeeded, so level stays balanced,
						// even when drillDown threw.
						leaveObjectContent(false);
					}
				}
				if (endWithNewLine) ps.println();
			}
		}
	}

	/** collects and sorts the fields of the class hierarchy (synthetic & volatile are filtered).
	 * 
	 * @param o object to search fields for
	 * @param c class to search fields for
	 * @return list of fields
	 */
	protected Field[] rawGetFieldsFor(Object o,Class<?> c) 
	{
		ArrayList<Field> alf = new ArrayList<Field>();
		Class<?> clt = c;
		Field [] fs;
		
		// The walk stops at Object. c must be a concrete class, which o.getClass() always is;
		// getSuperclass() returns null for interfaces and primitives.
		while (clt != Object.class) 
		{
			AccessibleObject.setAccessible(fs = clt.getDeclaredFields(), true);
			// Synthetic fields, such as an inner class's reference to its outer instance, and
			// volatile fields are left out.
			for (Field f:fs) if (!f.isSynthetic() && !Modifier.isVolatile(f.getModifiers())) alf.add(f);
			clt = clt.getSuperclass();			
		}
		// The sort is stable and subclass fields are collected first, so when a subclass field
		// hides a superclass field of the same name, the subclass one comes first.
		Collections.sort (alf,FieldComparator.INSTANCE);		// puts fields in a nice comparable order	
		return alf.toArray(new Field[alf.size()]);	
	}	
	
		
	/** returns the [persisted] fields list of the objects fields.
	 * 
	 * @param o object to search fields for 
	 * @return list of (synthetics unseen) fields
	 */
	protected Field[] getFieldsFor(Object o,Class<?> c) 
	{
		// This cache is static, keyed by class and shared by all instances, so it is used under its
		// lock. Its entries include static fields; REFS filters them at print time.
		Field [] fs;
		synchronized (knownFields) {fs = knownFields.get(c);}
		if (fs == null) 
		{
			fs = rawGetFieldsFor (o,c);
			synchronized (knownFields) {knownFields.put(c, fs);}
			return fs;
		}
		else
			return fs;
	}


	/** prints the "local" value of the object. 
	 * Overriable by driver when several formatting are available in the object's <code>toString()</code>.
	 */
	protected void printValue (Class<?> co,Object o,boolean endWithNewLine)
	{
		try {odrv.rawPrintValue(co, o);}
		catch (Exception exc) {numExceptions++;ps.print("**ex "+exc+" **");}
		if (endWithNewLine) ps.println();
	}
	
	/** dumps "partial equality" info. when available,
	 * provides reference to objects approaching in their toString() and state.
	 *  
	 * @param co class to check for matches
	 * @param o object to check for matches 
	 */
	protected void checkEqualities (Class<?> co,Object o)
	{
		if (equs == null) return;
		
		try
		{
			Object o2;
			// The first object seen with a given equals/hashCode is stored; later equal objects
			// print a reference to its oid. A throwing equals or hashCode is counted and reported
			// without stopping the dump.
			if ((o2=equs.get(o))!=null) 
			{
				ps.print("[equ ");odrv.printoid(seen.get(o2), true);ps.print(']');
			}
			else 
				equs.put(o, o);
		}
		catch (Exception exc)
		{
			// exceptions don't stop going forward at all
			numExceptions++;
			ps.print("[equ exception]");
		}
		
	}		
	
	
//
// licence checks
//
	private static final String __MODULE_NAME = "FMK";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;
	
	/**
	 * Runs once, when the class loads. Any failure throws LicenceException, so the class fails to
	 * initialize and cannot be used at all.
	 */
	static
	{
		try
		{
			// first: check integrity of the data
			byte[] dp = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());					// public key
			KeyFactory ks = KeyFactory.getInstance("RSA");
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, ks.generatePublic(new X509EncodedKeySpec(dp)));
			
			// Decrypting LC2 with the public key must give exactly the SHA-256 digest of LC1's
			// UTF-8 bytes; any other result rejects the licence.
			byte[] dc = c.doFinal(LicenceHelper.LC2);			// decrypted checksum
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] dg = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));			// digested original text
			if (!Arrays.equals(dc, dg)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			
			// second: parse and checks the values
			String[] vals = LicenceHelper.LC1.split("\\|");																	// to store the licence entries
			
			// An empty end field leaves 0, which checkLicence treats as no expiry.
			if (!vals[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(vals[4]);
			
			// version of the licence
			if (!__LICENCE_VERSION.equals(vals[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,vals[1]));
			
			// libraries/modules (this one is mandatory)
			if (!vals[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
			
			// checks core expiry
			checkLicence();
			
			// Printed only after every check has passed.
			LicenceHelper.printLicence(vals);
		}
		catch (LicenceException exc)
		{
			// Rethrown as-is to keep the specific message; any other failure is wrapped as an
			// invalid licence.
			throw exc;
		}
		catch (Exception exc)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),exc);
		}
	}	
	
	/** cuurent licence status.
	 * Throws an exception if the licence date is expired.
	 */
	private static void checkLicence ()
	{
		// 0 means no end date; otherwise the licence fails once the current time passes the stored
		// milliseconds.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) 
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}	
}
