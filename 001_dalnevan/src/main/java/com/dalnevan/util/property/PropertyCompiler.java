/*
 * Turns a textual property expression into a tree of IProperty objects. compile trims the text and
 * cuts it into top-level components with splitIntoSimpleComponents, then sends each component
 * through handleSimpleComponent to the getter/setter, strict ('!name') or static
 * ('!(pkg.Class.member)') handler. Bracketed keys, indexes and method arguments go to
 * compileSubProperty, which calls compile again for nested expressions. Every IProperty is created
 * through the IPropertyFactory held in propertyFactory; SecurePropertyCompiler swaps in a
 * SecuredPropertyFactory that records static members so each compile can check them against the
 * security manager's prohibited patterns. A static initializer verifies a signed licence when the
 * class loads.
 */
package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.security.MRulesSecurityException;
import com.dalnevan.util.security.MRulesSecurityManagers;
import com.dalnevan.util.security.MRulesUtilsSecurityManager;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/*
 * Compiles textual property expressions into IProperty instances:
 * - bean properties, nested with '.'
 * - mapped properties "property(key)"
 * - indexed properties "property[index]"
 * - *strict* access to fields and methods, prefixed with '!'
 * - static fields and methods "!(package.Class.member)"
 * Some raw declaration examples:
 * "my.property" "property['']" "my.property.get('')" "!(java.lang.Math.max(1, 2))"
 */
public class PropertyCompiler implements IPropertyCompiler
{
    private static final Log LOG = LogFactory.getLog(PropertyCompiler.class.getName());

    // Precompiled patterns for numeric literals
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[\\+\\-]?[0-9]+");
    /**
     * Sign and digits on both sides of the dot are optional, so "1.5", "-.5" and "3." all match;
     * it is tested after INTEGER_PATTERN, so "12" becomes an Integer, not a Double.
     */
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("[\\+\\-]?[0-9]*\\.[0-9]*");

    /**
     * Built during class initialization before the licence block further down runs, because static
     * initializers execute in textual order; a failed licence check still aborts initialization of
     * the whole class.
     */
    private final static IPropertyCompiler COMPILER = new PropertyCompiler();

    // Shared default compiler instance
    public static IPropertyCompiler getInstance()
    {
        // The shared instance holds only a DefaultPropertyFactory, which has no fields, so results
        // depend only on the input string and flag.
        return COMPILER;
    }

    /**
     * Set once in the constructor; every property instance in this class is created through
     * getPropertyFactory(), so a subclass changes what gets built by overriding
     * createPropertyFactory.
     */
    private final IPropertyFactory propertyFactory;

    protected PropertyCompiler()
    {
        super();
        // This overridable call runs before any subclass field is assigned;
        // SecurePropertyCompiler's override therefore uses only the enclosing compiler, not its
        // own securityManager.
        propertyFactory = createPropertyFactory();
    }

    @Override
	public IProperty compile(final String property) throws UtilsException
    {
        // Without bean-utils syntax a string key must be quoted, as in "map('k')"; an unquoted key
        // is compiled as a property or number.
        return compile(property, false);

    }// compile

    @Override
	public IProperty secureCompile(final String property) throws UtilsException
    {
        // If no manager is registered, the secure compiler below skips the static-access check
        // because its securityManager is null.
        final MRulesUtilsSecurityManager securityManager = MRulesSecurityManagers.get(MRulesUtilsSecurityManager.class);

        return secureCompile(property, securityManager);
    }

    @Override
	public IProperty secureCompile(final String property, final MRulesUtilsSecurityManager securityManager) throws UtilsException
    {
        // A new secure compiler is built for each call, so the list of recorded static members
        // starts empty for every expression.
        return getSecureCompiler(securityManager).compile(property, false);
    }

    @Override
	public IProperty compile(final String property, final boolean useCommonBeanUtilsSyntax) throws UtilsException
    {
        // A null expression is treated like an empty one and ends up as a simple property with an
        // empty name.
        final String completeProperty = (property == null) ? ("") : (property);
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Compiling property : " + completeProperty);
        }
        // Split into simple components
        final List<String> properties = splitIntoSimpleComponents(completeProperty);

        // ... compile the list
        if (properties.isEmpty())
        {
            // Empty property
            LOG.debug("No component found.");
            // Reached for "" or blank input, because splitIntoSimpleComponents trims first and
            // adds nothing for empty text.
            return getPropertyFactory().getSimplePropertyInstance("");
        }
        else if (properties.size() == 1)
        {
            // All the property is simple.
            LOG.debug("Only one component found.");
            // With no previous component usesPrevious is always false here, so only the property
            // is kept.
            return handleSimpleComponent(null, properties.get(0), useCommonBeanUtilsSyntax).property;
        }
        else
        {
            // Compile each component; a component using the previous one
            // replaces it
            final List<IProperty> propertyCalls = new ArrayList<IProperty>(properties.size());
            // pi carries each component into the next call so a nameless "[1]" or "(k)" can wrap
            // the previous result.
            IPropertyComponent pi = null;
            for (final String s : properties)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Found property component: " + s);
                }
                pi = handleSimpleComponent(pi, s, useCommonBeanUtilsSyntax);
                // For "a[0][1]" the parts are "a[0]" and "[1]": the second builds
                // indexed(indexed(a,0),1) with usesPrevious true, so the first entry is removed
                // and replaced.
                if (pi.usesPrevious)
                {
                    propertyCalls.remove(propertyCalls.size() - 1);
                }
                // When wrapping has collapsed everything into one entry, that entry is returned as
                // is; otherwise the list becomes one nested property.
                propertyCalls.add(pi.property);
            }

            // Send the nested Property
            return (propertyCalls.size() == 1) ? (propertyCalls.get(0)) : (getPropertyFactory()
                    .getNestedPropertyInstance(propertyCalls));
        }
    }

    protected IPropertyComponent handleSimpleComponent(final IPropertyComponent prevComponent, final String property,
            final boolean useCommonBeanUtilsSyntax) throws UtilsException
    {
        // A leading '!' marks strict access; "!(" means a static member, and anything else goes to
        // the getter/setter handler.
        if ((property.length() > 0) && (property.charAt(0) == '!'))
        {
            // Strict property
            // static method or field?
            if ((property.length() > 1) && (property.charAt(1) == '('))
            {
                // Static access must be the first component: "a.!(x.Y.z)" splits into "a" and
                // "!(x.Y.z)" and fails here.
                if (prevComponent != null)
                {
                    throw new PropertyException(new MessageInfo(Messages.MRU_PROPERTY_NESTED_STRICT_ACCESS, property));
                }
                return handleStaticComponent(null, property, useCommonBeanUtilsSyntax);
            }
            else
            {
                return handleStrictComponent(prevComponent, property, useCommonBeanUtilsSyntax);
            }
        }
        else
        {
            return handleGetterSetterComponent(prevComponent, property, useCommonBeanUtilsSyntax);
        }
    }

    /**
     * Rewrites "!(pkg.Class.member...)" into a strict expression on the member and passes the
     * class name along.
     */
    protected IPropertyComponent handleStaticComponent(final IPropertyComponent prevComponent, final String property,
            final boolean useCommonBeanUtilsSyntax) throws UtilsException
    {
        // Static property
        // !(ab.cd.Ef) => ab.cd is the class and Ef is the field or method
        final int idxParenth = property.indexOf('(', 2);
        // For "!(java.lang.Math.max(1, 2))" the search from index 2 finds the '(' after max, and
        // the last '.' before it separates class from member; for "!(java.lang.Math.PI)" there is
        // no '(' so the last '.' of the whole text is used.
        final int idxPoint = (idxParenth < 0) ? (property.lastIndexOf('.')) : (property.lastIndexOf('.', idxParenth));

        // Get the class name
        final String clazz = property.substring(2, idxPoint);
        // The class name runs from index 2 to the dot, e.g. "java.lang.Math"; the final ')' is
        // dropped and a '!' is prefixed, giving "!max(1, 2)" or "!PI", so the strict parser
        // handles both forms.
        return handleStrictOrStaticComponent(prevComponent, "!" + property.substring(idxPoint + 1, property.length() - 1),
                useCommonBeanUtilsSyntax, clazz);
    }

    protected IPropertyComponent handleStrictComponent(final IPropertyComponent prevComponent, final String property,
            final boolean useCommonBeanUtilsSyntax) throws UtilsException
    {
        // A null class name means an instance field or method on the current object.
        return handleStrictOrStaticComponent(prevComponent, property, useCommonBeanUtilsSyntax, null);
    }

    private IPropertyComponent handleStrictOrStaticComponent(final IPropertyComponent prevComponent, final String property,
            final boolean useCommonBeanUtilsSyntax, final String staticClazz) throws UtilsException
    {
        // Strict property
        LOG.debug("Strict property.");
        // Searching from index 1 skips the '!' marker; no '(' means a field.
        final int parenthIdx = property.indexOf('(', 1);
        // Is it a field?
        if (parenthIdx == -1)
        {
            LOG.debug("No argument found: field access.");
            // Field
            final String name = property.substring(1, property.length()).trim();
            // A bare "!" or "! " leaves no field name and is rejected.
            if (name.isEmpty())
            {
                throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, property));
            }
            if (staticClazz == null)
            {
                // usesPrevious is false: strict members never wrap the previous component.
                return new IPropertyComponent(getPropertyFactory().getStrictFieldPropertyInstance(name), false);
            }
            else
            {
                return new IPropertyComponent(getPropertyFactory().getStaticFieldPropertyInstance(staticClazz, name), false);
            }
        }
        else
        {
            // Method call: split the arguments
            final List<String> args = new ArrayList<String>();
            // quote holds the open quote. While it is set, commas and brackets are literal
            // text. level counts nested brackets, so only top-level commas separate arguments. For
            // example, "!m(1, f(2, 3))" gives the arguments "1" and "f(2, 3)".
            String quote = "";
            int level = 0;
            int begin = parenthIdx + 1;
            // Scanning starts just after the opening parenthesis, so that parenthesis itself is
            // not counted in level.
            for (int idx = begin; idx < property.length(); idx++)
            {
                if (quote.isEmpty())
                {
                    switch (property.charAt(idx))
                    {
                    case ',':
                        // "!m(a, b)" adds "a" at the comma and moves begin past it.
                        if (level == 0)
                        {
                            args.add(property.substring(begin, idx).trim());
                            begin = idx + 1;
                        }
                        // A nested comma belongs to the current argument
                        break;
                    case ']':
                    case ')':
                        // Either ')' or ']' at level 0 closes the argument list and adds the last
                        // argument; a closer at a deeper level only lowers level.
                        if (level == 0)
                        {
                            // End
                            args.add(property.substring(begin, idx).trim());
                        }
                        else
                        {
                            level--;
                        }
                        break;
                    case '(':
                    case '[':
                        level++;
                        break;
                    // Quote characters stay in the argument text, so compileSubProperty later sees
                    // them and builds a string constant; "!m('a,b', 2)" gives "'a,b'" and "2".
                    case '\'':
                        quote = "'";
                        break;
                    case '"':
                        quote = "\"";
                        break;
                    }
                }
                else
                {
                    // end of string?
                    if (quote.charAt(0) == property.charAt(idx))
                    {
                        // Only the same character closes the string, so a double quote inside
                        // '...' is kept as text.
                        quote = "";
                    }
                }
            }
            // Clean empty arguments
            for (int idx = args.size() - 1; idx >= 0; idx--)
            {
                // Walking backwards keeps indexes valid while removing; "!m()" ends with no
                // arguments and "!m(a, )" with one.
                if (args.get(idx).length() == 0)
                {
                    args.remove(idx);
                }
            }
            // Create each argument now
            final IProperty[] properties = new IProperty[args.size()];
            for (int idx = 0; idx < args.size(); idx++)
            {
                // Arguments are compiled without their own brackets and without number conversion
                // of quoted text: "'x'" becomes the string x, "1" an Integer, "1.5" a Double, and
                // "a.b" a recursively compiled property.
                properties[idx] = compileSubProperty(args.get(idx), useCommonBeanUtilsSyntax, 0, false, false);
            }
            // The name lies between the '!' and the '(', e.g. "max" in "!max(1, 2)".
            final String methodName = property.substring(1, parenthIdx).trim();
            if (methodName.isEmpty())
            {
                throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, property));
            }
            if (staticClazz == null)
            {
                // usesPrevious is false here too; the method is called on whatever object the
                // previous component yields at run time.
                return new IPropertyComponent(getPropertyFactory().getStrictMethodPropertyInstance(methodName, properties), false);
            }
            else
            {
                return new IPropertyComponent(getPropertyFactory().getStaticMethodPropertyInstance(staticClazz, methodName, properties),
                        false);
            }
        }
    }

    /**
     * Looks for the first '(' or '[' and treats everything from it to the end as one key or index,
     * so a component must end with its closing bracket, which splitIntoSimpleComponents ensures.
     */
    protected IPropertyComponent handleGetterSetterComponent(final IPropertyComponent prevComponent, final String property,
            final boolean useCommonBeanUtilsSyntax) throws UtilsException
    {
        // Getter/Setter property
        LOG.debug("Getter / Setter property.");

        // Check if there is a sub-property
        for (int idx = 0; idx < property.length(); idx++)
        {
            char c;
            if ((c = property.charAt(idx)) == '(')
            {
                // Compile parameter
                final IProperty pSub = compileSubProperty(property, useCommonBeanUtilsSyntax, idx, true, false);
                // A nameless "(y)" only occurs after a component ending in a bracket; "a(x)(y)"
                // splits into "a(x)" and "(y)", giving mapped(mapped(a,x),y).
                if ((idx == 0) && (prevComponent != null))
                {
                    // No property name: apply the parameter to the
                    // previous property component
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(new StringBuilder("This component has a mapped sub property. Property:").append(prevComponent)
                                .append(" ; Index: ").append(pSub).append('.').toString());
                    }
                    // true tells compile to drop the previous component, since this property
                    // already contains it.
                    return new IPropertyComponent(getPropertyFactory().getMappedPropertyInstance(prevComponent.property, pSub), true);
                }
                else
                {
                    // Property name given before the parameter
                    final String name = property.substring(0, idx);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(new StringBuilder("This component has a mapped sub property. Property:").append(name).append(" ; Index: ")
                                .append(pSub).append('.').toString());
                    }
                    // The name is the text before the bracket, "b" for "b(arg)"; a first component
                    // like "(k)" with no previous one gets an empty name.
                    return new IPropertyComponent(getPropertyFactory().getMappedPropertyInstance(name, pSub), false);
                }
            }
            else if (c == '[')
            {
                // Compile parameter
                final IProperty pSub = compileSubProperty(property, useCommonBeanUtilsSyntax, idx, true, true);
                // Same rule as for mapped keys: "a[0][1]" makes the "[1]" part wrap the previous
                // indexed property.
                if ((idx == 0) && (prevComponent != null))
                {
                    // No property name: apply the parameter to the
                    // previous property component
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(new StringBuilder("This component has an indexed sub property. Property:").append(prevComponent)
                                .append(" ; Index: ").append(pSub).append('.').toString());
                    }
                    return new IPropertyComponent(getPropertyFactory().getIndexedPropertyInstance(prevComponent.property, pSub), true);
                }
                else
                {
                    // Property name given before the parameter
                    final String name = property.substring(0, idx);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(new StringBuilder("This component has an indexed sub property. Property:").append(name).append(" ; Index: ")
                                .append(pSub).append('.').toString());
                    }
                    // The last flag passed to compileSubProperty above converts quoted digits to
                    // integers for indexes, so "a['3']" reads index 3.
                    return new IPropertyComponent(getPropertyFactory().getIndexedPropertyInstance(name, pSub), false);
                }
            }
        }
        // No Mapped or Indexed sub property...
        LOG.debug("No mapped or indexed sub property.");
        // No bracket at all: the whole component, such as "c", is a plain bean property name.
        return new IPropertyComponent(getPropertyFactory().getSimplePropertyInstance(property), false);
    }

    /**
     * Turns the text from idx (or one past it when insideParenth) up to the end, minus the closing
     * bracket, into a string, integer, double or compiled property.
     */
    private IProperty compileSubProperty(final String property, final boolean useCommonBeanUtilsSyntax, final int idx,
            final boolean insideParenth, final boolean autoConvertToNumber) throws UtilsException
    {
        final IProperty pSub;
        // aj is 1 when the key sits inside brackets, so both the opening and closing bracket are
        // skipped.
        final int aj = (insideParenth) ? (1) : (0);
        // may be numeral or name
        if (((property.charAt(idx + aj) == '\"') || (property.charAt(idx + aj) == '\'')) || useCommonBeanUtilsSyntax)
        {
            // String literal
            final String sKey;
            // Bean-utils syntax takes the key verbatim without removing quotes, so "map(key)"
            // gives "key" and "map('key')" gives "'key'".
            if (useCommonBeanUtilsSyntax)
            {
                sKey = property.substring(idx + aj, property.length() - aj);
            }
            else
            {
                // Strips the brackets and the quotes: for "b('key')" with idx 1 this is
                // substring(3, length - 2), which is "key".
                sKey = property.substring(idx + 1 + aj, property.length() - 1 - aj);
            }
            if (autoConvertToNumber)
            {
                // Only reached for indexes; with bean-utils syntax every index goes this way, so
                // "list[3]" becomes Integer 3 and "list[x]" the string x.
                if (INTEGER_PATTERN.matcher(sKey).matches())
                {
                    pSub = getPropertyFactory().getIntegerPropertyInstance(ConvertUtils.getDefaultInstance().cast(Integer.class, sKey));
                }
                else
                {
                    pSub = getPropertyFactory().getStringPropertyInstance(sKey);
                }
            }
            else
            {
                // Mapped keys and method arguments in this branch always stay strings, even when
                // they are digits.
                pSub = getPropertyFactory().getStringPropertyInstance(sKey);
            }
        }
        else
        {
            // Another property value... compile it
            final String sub = property.substring(idx + aj, property.length() - aj);
            // Find primitive?
            if (INTEGER_PATTERN.matcher(sub).matches())
            {
                // "[23]" yields the text "23" and so an Integer index; "+7" and "-7" also match.
                pSub = getPropertyFactory().getIntegerPropertyInstance(ConvertUtils.getDefaultInstance().cast(Integer.class, sub));
            }
            else if (DOUBLE_PATTERN.matcher(sub).matches())
            {
                // Decimal text such as "(1.5)" becomes a Double constant.
                pSub = getPropertyFactory().getConstantPropertyInstance(ConvertUtils.getDefaultInstance().cast(Double.class, sub),
                        Double.class);
            }
            else
            {
                // Not a primitive, recursively compile
                pSub = compile(sub);
            }
        }
        // A non-literal key such as "a[b.c]" comes from the recursive compile call above and is
        // evaluated on its own; in SecurePropertyCompiler that call is the overriding compile, so
        // static members inside keys are recorded and checked too.
        return pSub;
    }

    /*
     * Splits the property into its simple components; parameters are kept
     * with their component and compiled later.
     */
    protected List<String> splitIntoSimpleComponents(String property) throws UtilsException
    {
        /* Example: a.b(arg).getIt().c.d(arg)[23].e
         * is split into a, b(arg), getIt(), c, d(arg), [23], e */
        property = property.trim();
        // idx walks the trimmed text once; lastIdx is the start of the component not yet emitted.
        int idx = 0;
        final List<String> properties = new ArrayList<String>();
        // depth counts open brackets outside strings; only depth 0 characters can split
        // components.
        int depth = 0;
        int lastIdx = 0;
        // Last character seen outside strings; the closing quote is not recorded because it is
        // handled in the in-string branch.
        char lastChar = ' ';
        // Set by a top-level '!' to mark that the current component is strict, which changes how
        // '[' and a second '!' split.
        boolean useArg = false;
        String quote = "";
        // Holds the open brackets in order so each closer can be checked against the most recent
        // opener.
        final StringBuilder stack = new StringBuilder();
        while (idx < property.length())
        {
            final char c = property.charAt(idx);
            if (quote.isEmpty())
            {
                // not in a string
                switch (c)
                {
                case '(':
                case '[':
                    stack.append(c);
                    // A bracket right after a closed bracket at top level starts a new component:
                    // "d(arg)[23]" gives "d(arg)" and "[23]".
                    if (((lastChar == ')') || (lastChar == ']')) && (depth == 0))
                    {
                        properties.add(property.substring(lastIdx, idx).trim());
                        lastIdx = idx;
                    }
                    else if (useArg && (c == '[') && (depth == 0))
                    {
                        // split only main levels
                        properties.add(property.substring(lastIdx, idx).trim());
                        // In a strict component a top-level '[' is split off: "!arr[0]" gives
                        // "!arr" and "[0]", so the index applies to the field's value, while
                        // "!(...)" keeps its parenthesis.
                        lastIdx = idx;
                        useArg = false;
                    }
                    // Counted after the split checks so they see whether this bracket opens at top
                    // level.
                    depth++;
                    break;
                case ')':
                    // A closer that does not match the last opener, as in "a(]" or a stray ")", is
                    // rejected at once.
                    if ((stack.length() == 0) || (stack.charAt(stack.length() - 1) != '('))
                    {
                        throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, property));
                    }
                    stack.setLength(stack.length() - 1);
                    depth--;
                    break;
                case ']':
                    if ((stack.length() == 0) || (stack.charAt(stack.length() - 1) != '['))
                    {
                        throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, property));
                    }
                    stack.setLength(stack.length() - 1);
                    depth--;
                    break;
                case '.':
                    // Dots inside brackets stay part of the component, so "!(java.lang.Math.PI)"
                    // is never cut.
                    if (depth == 0)
                    {
                        // Do not split right after a strict marker "!"
                        if (lastChar != '!')
                        {
                            properties.add(property.substring(lastIdx, idx).trim());
                        }
                        // Skipping the dot also clears the strict flag, since the next component
                        // starts fresh.
                        lastIdx = idx + 1;
                        useArg = false;
                    }
                    break;
                case '!':
                    if (depth == 0)
                    {
                        // A second top-level '!' in a strict component closes it; the next
                        // component starts after this '!'.
                        if (useArg)
                        {
                            // A second '!' ends the current component
                            properties.add(property.substring(lastIdx, idx).trim());
                            lastIdx = idx + 1;
                            useArg = false;
                        }
                        else
                        {
                            // Cannot do anything, need to see the next char
                            useArg = true;
                        }
                    }
                    // A '!' inside brackets is argument text and is left to the later compile of
                    // that argument.
                    break;
                case '\'':
                    quote = "'";
                    break;
                case '\"':
                    quote = "\"";
                    break;
                }
                // Updated only outside strings, so quoted text never triggers a split.
                lastChar = c;
            }
            else
            {
                // Only the same quote character ends the string; brackets and dots in between are
                // ignored.
                if (quote.charAt(0) == c)
                {
                    quote = "";
                }
            }
            idx++;
        }

        // Check the stack
        if (depth != 0)
        {
            // Unbalanced parenthesis or bracket
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_COMPILATION, property));
        }

        // Last component
        if (lastIdx < property.length())
        {
            // Adds the text after the last separator; an expression ending in '.', such as "a.",
            // leaves lastIdx at the end and adds nothing more.
            properties.add(property.substring(lastIdx).trim());
        }
        return properties;
    }

    protected IPropertyCompiler getSecureCompiler(final MRulesUtilsSecurityManager securityManager)
    {
        // A new instance per call gives each secure compile its own recording factory.
        return new SecurePropertyCompiler(securityManager);
    }

    /**
     * Inner class, so each instance is bound to the compiler that created it and builds its
     * factory through that compiler's createPropertyFactory.
     */
    protected class SecurePropertyCompiler extends PropertyCompiler
    {

        /**
         * May be null; compile then returns the property without checks.
         */
        protected MRulesUtilsSecurityManager securityManager;

        public SecurePropertyCompiler(final MRulesUtilsSecurityManager securityManager)
        {
            super();
            // Assigned only after super() has built the factory, which does not depend on it.
            this.securityManager = securityManager;
        }

        @Override
        protected SecuredPropertyFactory createPropertyFactory()
        {
            // Uses the enclosing compiler's factory as the wrapped one, so a subclass factory is
            // kept and only the static recording is added.
            return new SecuredPropertyFactory(PropertyCompiler.this.createPropertyFactory());
        }

        /**
         * The argument is ignored; checks use the manager given at construction.
         */
        @Override
        public IProperty secureCompile(final String value) throws UtilsException
        {
            // Already secured
            return compile(value, false);
        }

        /**
         * The passed manager is ignored as well; this compiler already carries one.
         */
        @Override
        public IProperty secureCompile(final String value, final MRulesUtilsSecurityManager securityManager) throws UtilsException
        {
            // Already secured
            return compile(value, false);
        }

        @Override
        public IProperty compile(final String value, final boolean useCommonBeanUtilsSyntax) throws UtilsException
        {
            // The expression is fully built first; a rule violation below throws and the built
            // property is discarded.
            final IProperty property = super.compile(value, useCommonBeanUtilsSyntax);
            // Check rules
            if ((securityManager != null) && (securityManager.getProhibitedStaticAccesses() != null)
                    && !securityManager.getProhibitedStaticAccesses().isEmpty())
            {
                // The cast holds because createPropertyFactory in this class always returns a
                // SecuredPropertyFactory.
                final SecuredPropertyFactory factory = (SecuredPropertyFactory) getPropertyFactory();

                // Empty source, only used to resolve the static fields
                final PropertySource nullPropertySource = new PropertySource();

                // iterator static fields and methods
                for (final String rule : securityManager.getProhibitedStaticAccesses())
                {
                    // Each rule is a regular expression that must match the whole name, tried on
                    // "package.Class.member" and on "Class.member"; e.g. a rule "System\.exit"
                    // matches "!(java.lang.System.exit(0))" through the simple name.
                    final Pattern pattern = Pattern.compile(rule);
                    // The lists hold every static member recorded by this compiler, including
                    // those inside arguments and keys compiled recursively.
                    for (final StaticFieldProperty field : factory.staticsF)
                    {
                        // Resolve the field before checking it
                        field.getField(nullPropertySource, false).getField().getDeclaringClass();
                        // verify rule
                        final String fn = field.getDeclaringClass().getName() + '.' + field.getProperty();
                        // The returned class from the call above is discarded; that call is made
                        // before getDeclaringClass is read here.
                        if (pattern.matcher(fn).matches()
                                || pattern.matcher(field.getDeclaringClass().getSimpleName() + '.' + field.getProperty()).matches())
                        {
                            throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_STATIC_ACCESS_FORBIDDEN, field, rule));
                        }
                    }
                    // Methods are checked the same way as fields; the first match throws, naming
                    // the member and the rule.
                    for (final StaticMethodProperty sm : factory.staticsM)
                    {
                        // verify rules
                        final String mn = sm.getDeclaringClass().getName() + '.' + sm.getProperty();
                        if (pattern.matcher(mn).matches()
                                || pattern.matcher(sm.getDeclaringClass().getSimpleName() + '.' + sm.getProperty()).matches())
                        {
                            throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_STATIC_ACCESS_FORBIDDEN, sm, rule));
                        }
                    }
                }
            }
            // Reached only when no rule is set or no recorded static member matched any rule.
            return property;
        }
    }

    /*
     * Factory creating the property instances.
     * Separating the compiler from the creation of the property instances
     * allows a secured Property Factory to be injected.
     */
    public static interface IPropertyFactory
    {
        IProperty getSimplePropertyInstance(String property) throws UtilsException;

        /**
         * The String variants take a bare name; the IProperty variants wrap an already compiled
         * property, used when "(k)" or "[i]" follows another component.
         */
        IProperty getMappedPropertyInstance(String property, IProperty key) throws UtilsException;

        IProperty getMappedPropertyInstance(IProperty property, IProperty key) throws UtilsException;

        IProperty getIndexedPropertyInstance(String property, IProperty index) throws UtilsException;

        IProperty getIndexedPropertyInstance(IProperty property, IProperty index) throws UtilsException;

        IProperty getStrictFieldPropertyInstance(String property) throws UtilsException;

        IProperty getStaticFieldPropertyInstance(String clazz, String property) throws UtilsException;

        IProperty getStrictMethodPropertyInstance(String property, IProperty... args) throws UtilsException;

        IProperty getStaticMethodPropertyInstance(String clazz, String property, IProperty... args) throws UtilsException;

        IProperty getStringPropertyInstance(String value) throws UtilsException;

        IProperty getIntegerPropertyInstance(Integer value) throws UtilsException;

        <C> IProperty getConstantPropertyInstance(C value, Class<C> classConstant) throws UtilsException;

        /**
         * Receives the components in evaluation order, each applied to the result of the one
         * before.
         */
        IProperty getNestedPropertyInstance(final List<? extends IProperty> sub) throws UtilsException;
    }

    // A compiled component; usesPrevious means it wraps and replaces the
    // previous component
    protected static class IPropertyComponent
    {
        /**
         * The built property; for wrapping components it already contains the previous component's
         * property.
         */
        protected IProperty property;
        /**
         * When true, compile removes the last entry of its list before adding this property.
         */
        protected boolean usesPrevious;

        public IPropertyComponent(final IProperty property, final boolean usesPrevious)
        {
            super();
            this.property = property;
            this.usesPrevious = usesPrevious;
        }
    }

    protected static class SecuredPropertyFactory implements IPropertyFactory
    {
        /**
         * Creates every instance; this class only adds bookkeeping.
         */
        private final IPropertyFactory wrapped;

        /**
         * Static methods created so far, kept for SecurePropertyCompiler.compile to check.
         */
        protected ArrayList<StaticMethodProperty> staticsM = new ArrayList<StaticMethodProperty>();
        /**
         * Static fields created so far, checked the same way.
         */
        protected ArrayList<StaticFieldProperty> staticsF = new ArrayList<StaticFieldProperty>();

        /**
         * Constructor of SecuredPropertyFactory.<br/>
         * <li>The "wrapped" Factory creates all instances; static field and method instances are recorded for checking</li> <br/>
         * <br/>
         * @param wrapped
         */
        public SecuredPropertyFactory(final IPropertyFactory wrapped)
        {
            super();
            this.wrapped = wrapped;
        }

        @Override
        public IProperty getSimplePropertyInstance(final String property) throws UtilsException
        {
            return wrapped.getSimplePropertyInstance(property);
        }

        @Override
        public IProperty getMappedPropertyInstance(final String property, final IProperty key) throws UtilsException
        {
            return wrapped.getMappedPropertyInstance(property, key);
        }

        @Override
        public IProperty getMappedPropertyInstance(final IProperty property, final IProperty key) throws UtilsException
        {
            return wrapped.getMappedPropertyInstance(property, key);
        }

        @Override
        public IProperty getIndexedPropertyInstance(final String property, final IProperty index) throws UtilsException
        {
            return wrapped.getIndexedPropertyInstance(property, index);
        }

        @Override
        public IProperty getIndexedPropertyInstance(final IProperty property, final IProperty index) throws UtilsException
        {
            return wrapped.getIndexedPropertyInstance(property, index);
        }

        @Override
        public IProperty getStrictFieldPropertyInstance(final String property) throws UtilsException
        {
            return wrapped.getStrictFieldPropertyInstance(property);
        }

        @Override
        public IProperty getStaticFieldPropertyInstance(final String clazz, final String property) throws UtilsException
        {
            // The cast requires the wrapped factory to return a StaticFieldProperty here, or a
            // ClassCastException is thrown.
            final StaticFieldProperty sfp = (StaticFieldProperty) wrapped.getStaticFieldPropertyInstance(clazz, property);
            staticsF.add(sfp);
            return sfp;
        }

        @Override
        public IProperty getStrictMethodPropertyInstance(final String property, final IProperty... args) throws UtilsException
        {
            return wrapped.getStrictMethodPropertyInstance(property, args);
        }

        @Override
        public IProperty getStaticMethodPropertyInstance(final String clazz, final String property, final IProperty... args)
                throws UtilsException
        {
            // Same requirement for static methods: the wrapped result must be a
            // StaticMethodProperty.
            final StaticMethodProperty smp = (StaticMethodProperty) wrapped.getStaticMethodPropertyInstance(clazz, property, args);
            staticsM.add(smp);
            return smp;
        }

        @Override
        public IProperty getStringPropertyInstance(final String value) throws UtilsException
        {
            return wrapped.getStringPropertyInstance(value);
        }

        @Override
        public IProperty getIntegerPropertyInstance(final Integer value) throws UtilsException
        {
            return wrapped.getIntegerPropertyInstance(value);
        }

        @Override
        public <C> IProperty getConstantPropertyInstance(final C value, final Class<C> classConstant) throws UtilsException
        {
            return wrapped.getConstantPropertyInstance(value, classConstant);
        }

        @Override
        public IProperty getNestedPropertyInstance(final List<? extends IProperty> sub) throws UtilsException
        {
            return wrapped.getNestedPropertyInstance(sub);
        }
    }

    protected static class DefaultPropertyFactory implements IPropertyFactory
    {
        @Override
        public IProperty getSimplePropertyInstance(final String property) throws UtilsException
        {
            return new SimpleProperty(property);
        }

        @Override
        public IProperty getMappedPropertyInstance(final String property, final IProperty key) throws UtilsException
        {
            // A name key like "b(arg)" becomes mapped(simple "b", key).
            return getMappedPropertyInstance(getSimplePropertyInstance(property), key);
        }

        @Override
        public IProperty getMappedPropertyInstance(final IProperty property, final IProperty key) throws UtilsException
        {
            return new MappedProperty(property, key);
        }

        @Override
        public IProperty getIndexedPropertyInstance(final String property, final IProperty index) throws UtilsException
        {
            // Likewise "a[0]" becomes indexed(simple "a", 0).
            return getIndexedPropertyInstance(getSimplePropertyInstance(property), index);
        }

        @Override
        public IProperty getIndexedPropertyInstance(final IProperty property, final IProperty index) throws UtilsException
        {
            return new IndexedProperty(property, index);
        }

        @Override
        public IProperty getStrictFieldPropertyInstance(final String property) throws UtilsException
        {
            return new StrictFieldProperty(property);
        }

        @Override
        public IProperty getStaticFieldPropertyInstance(final String clazz, final String property) throws UtilsException
        {
            return new StaticFieldProperty(clazz, property);
        }

        @Override
        public IProperty getStrictMethodPropertyInstance(final String property, final IProperty... args) throws UtilsException
        {
            return new StrictMethodProperty(property, args);
        }

        @Override
        public IProperty getStaticMethodPropertyInstance(final String clazz, final String property, final IProperty... args)
                throws UtilsException
        {
            return new StaticMethodProperty(clazz, property, args);
        }

        @Override
        public IProperty getStringPropertyInstance(final String value) throws UtilsException
        {
            // Strings are plain constants typed as String.
            return new ConstantProperty<String>(value, String.class);
        }

        @Override
        public IProperty getIntegerPropertyInstance(final Integer value) throws UtilsException
        {
            // Integers have their own IntegerProperty class rather than a generic constant.
            return new IntegerProperty(value);
        }

        @Override
        public <C> IProperty getConstantPropertyInstance(final C value, final Class<C> classConstant) throws UtilsException
        {
            return new ConstantProperty<C>(value, classConstant);
        }

        @Override
        public IProperty getNestedPropertyInstance(final List<? extends IProperty> sub) throws UtilsException
        {
            return new NestedProperty(sub);
        }
    }

    protected IPropertyFactory createPropertyFactory()
    {
        // Subclasses override this to change every property instance built by the compiler.
        return new DefaultPropertyFactory();
    }

    protected IPropertyFactory getPropertyFactory()
    {
        // Returns the factory fixed in the constructor; it is never replaced afterwards.
        return propertyFactory;
    }

    /**
     * Module name that the licence's module field must contain.
     */
    private static final String __MODULE_NAME = "FMK";
    /**
     * Must equal the version field of the licence text.
     */
    private static final String __LICENCE_VERSION = "2";
    /**
     * End time in epoch milliseconds; 0 means the licence has no time limit.
     */
    private static long __LICENCE_ENDS = 0l;

    /**
     * Runs once when the class loads; any exception thrown here makes class initialization fail,
     * so the compiler cannot be used without a valid licence.
     */
    static
    {
        try
        {
            // Verify the licence signature
            final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Sets up the cipher with the embedded public key so the signature block can be
            // decrypted.
            c.init(Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                            "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));

            // The decrypted LC2 block must equal the SHA-256 hash of the UTF-8 bytes of LC1, so
            // any change to the licence text is rejected.
            if (!Arrays.equals(c.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                    LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Fields are separated by '|'; index 1 is the version, 2 the modules and 4 the end
            // time, and fewer than five fields raise an index error that is reported as an invalid
            // licence.
            final String[] infos = LicenceHelper.LC1.split("\\|");

            // Time limited licence?
            if (!infos[4].trim().isEmpty())
            {
                // A blank end field keeps the 0 default, meaning no expiry; non-numeric text fails
                // with NumberFormatException and is reported as invalid.
                __LICENCE_ENDS = Long.parseLong(infos[4]);
            }
            if (!__LICENCE_VERSION.equals(infos[1]))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
            }
            // Check module authorization
            if (!infos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            {
                // The optional semicolons let the pattern match a module list such as "FMK" or
                // "ABC;FMK;XYZ".
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Check expiration
            checkLicence();

            // Printed only after every check has passed.
            LicenceHelper.printLicence(infos);
        }
        catch (final LicenceException ie)
        {
            // Rethrown as is so the specific message is not replaced by the generic handler below.
            throw ie;
        }
        // In case of error
        catch (final Exception e)
        {
            // Crypto, parsing and index errors are all reported as an invalid licence, with the
            // cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence()
    {
        // With an end time of 1000 and a current time of 1001 the licence is expired; an end time
        // of 0 never expires.
        if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS))
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
