/*
 * Rewrites classes as they load so that, in the classes and methods the rules select, entering a
 * synchronized method, each MONITORENTER and each call of a no-argument method named lock first
 * reports to whatever reporter LockReporterHolder returns at run time. The constructor turns
 * name/value properties into process and ignore rules, and transform checks each class name
 * against them. Classes it skips are only scanned to record their superclass. Classes it
 * transforms are fed through HierarchyListener, which records the hierarchy and forwards to
 * ClassProcessor, which hands each method not named in an ignoreMethod rule to MethodProcessor for
 * the injection. The frame-computing ClassWriter asks HierarchyListener for common superclasses,
 * so the listener's recorded hierarchy, delegate and loader are state shared by all transform
 * calls.
 */
package com.zalrizo.util.lockreporter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Java Instrument API transformer.
 */
public class LockReporterClassTransformer implements ClassFileTransformer {

    /**
     * One listener serves every transform call; it starts with no delegate and gets one only while
     * a class is being rewritten, so its superclass map and interface set grow with each class it
     * reads.
     */
    private final HierarchyListener hierarchyListener = new HierarchyListener(Opcodes.ASM5, null);
    /**
     * Set once from the verbose property; when true, the rules and each per-class and per-method
     * decision are printed to standard output.
     */
    private final boolean           verbose;

    /** one of non empty sets should be used. */
    final Set<String> processPackages_         = new LinkedHashSet<String>();
    /**
     * Values containing ? or * go to the template sets and are matched with isStringLike, while
     * other values go to the exact sets and are looked up directly; all entries are internal names
     * with slashes.
     */
    private final Set<String> processPackageTemplates = new LinkedHashSet<String>();
    private final Set<String> processClasses          = new LinkedHashSet<String>();
    private final Set<String> processClassTemplates   = new LinkedHashSet<String>();

    /**
     * Exact packages whose classes are never transformed; besides configured values it always
     * holds this class's own package.
     */
    final Set<String> ignoredPackages_         = new LinkedHashSet<String>();
    private final Set<String> ignorePackageTemplates = new LinkedHashSet<String>();
    private final Set<String> ignoredClasses          = new LinkedHashSet<String>();
    private final Set<String> ignoredClassTemplates   = new LinkedHashSet<String>();
    /**
     * Maps a class's internal name to method names left untouched in that class; names are matched
     * without descriptors, so every overload of a named method is skipped.
     */
    private final Map<String, Set<String>> ignoredMethods = new LinkedHashMap<String, Set<String>>();

    /**
     * Internal names written into the injected INVOKESTATIC and INVOKEINTERFACE instructions.
     */
    private static final String holderClassName = Type.getInternalName(LockReporterHolder.class);

    private static final String reporterClassName = Type.getInternalName(ILockReporter.class);

    /**
     * Constructor.
     * 
     * @param properties parameters for class transformer.
     */
    public LockReporterClassTransformer(Properties properties) {

        // Collected in a local because the field is final and the verbose entry may come at any
        // point of the loop.
        boolean verboseActual = false;

        // Properties holds one value per key, so each rule name contributes at most one value
        // here, and the order is the hash table's, not the order of the file or the agent
        // arguments.
        for (Map.Entry<Object, Object> rule : properties.entrySet()) {
            Object nameObj = rule.getKey();
            Object valueObj = rule.getValue();

            if (nameObj == null || valueObj == null) {
                // invalid property
                continue;
            }

            String name = String.valueOf(nameObj).trim();
            // Dots become slashes so a dotted name such as com.a.B matches the internal form
            // com/a/B that transform receives; templates and the verbose value go through the same
            // conversion.
            String value = String.valueOf(valueObj).trim().replace('.', '/');

            if (name.isEmpty() || value.isEmpty()) {
                // invalid property
                continue;
            }

            if (LockReporterDefs.PROP_NAME_VERBOSE.equals(name)) {

                // Only the text true, in any case, turns verbose output on; any other value leaves
                // it off.
                verboseActual = Boolean.parseBoolean(value);
            } else if (LockReporterDefs.PROP_NAME_PROCESS_PACKAGE.equals(name)) {

                if (isTemplate(value)) {
                    processPackageTemplates.add(value);
                } else {
                    processPackages_.add(value);
                }

            } else if (LockReporterDefs.PROP_NAME_PROCESS_CLASS.equals(name)) {

                if (isTemplate(value)) {
                    processClassTemplates.add(value);
                } else {
                    processClasses.add(value);
                }

            } else if (LockReporterDefs.PROP_NAME_IGNORE_PACKAGE.equals(name)) {

                if (isTemplate(value)) {
                    ignorePackageTemplates.add(value);
                } else {
                    ignoredPackages_.add(value);
                }

            } else if (LockReporterDefs.PROP_NAME_IGNORE_CLASS.equals(name)) {

                if (isTemplate(value)) {
                    ignoredClassTemplates.add(value);
                } else {
                    ignoredClasses.add(value);
                }

            } else if (LockReporterDefs.PROP_NAME_IGNORE_METHOD.equals(name)) {

                // The class part is everything before the last slash; a value without a slash
                // gives an empty class part.
                int lastSlash = value.lastIndexOf('/');
                String className = lastSlash >= 0 ? value.substring(0, lastSlash) : "";
                String methodName = value.substring(lastSlash + 1);

                // A method part of * ignores the whole class: com.a.B.* adds com/a/B to
                // ignoredClasses, while com.a.B.run records run under com/a/B.
                if (methodName.equals("*")) {
                    ignoredClasses.add(className);
                } else {
                    // Sets are created on first use per class; a repeated method name collapses in
                    // the HashSet.
                    Set<String> existingValues = ignoredMethods.get(className);
                    if (existingValues == null) {
                        existingValues = new HashSet<String>();
                        ignoredMethods.put(className, existingValues);
                    }
                    existingValues.add(methodName);
                }
            }
        }

        // guarantee that we don't transform the reporter package:
        this.ignoredPackages_.add(LockReporterClassTransformer.class.getPackage().getName().replace('.', '/'));

        this.verbose = verboseActual;

        // The dump repeats the property normalisation so the configuration is shown as the rules
        // saw it, followed by the resulting sets including the added own package.
        if (this.verbose) {
            System.out.println(LockReporterDefs.LOCKREPORTER_OUT_PREFIX);
            System.out.println("\tconfiguration:");
            for (Map.Entry<Object, Object> rule : properties.entrySet()) {
                Object nameObj = rule.getKey();
                Object valueObj = rule.getValue();

                if (nameObj == null || valueObj == null) {
                    // invalid property
                    continue;
                }

                String name = String.valueOf(nameObj).trim();
                String value = String.valueOf(valueObj).trim().replace('.', '/');

                if (name.isEmpty() || value.isEmpty()) {
                    // invalid property
                    continue;
                }
                System.out.printf("\t\t%s=%s%n", name, value);
            }

            System.out.println("\tActual rules:");
            System.out.printf("\t\tprocessPackages=%s%n", processPackages_);
            System.out.printf("\t\tprocessPackageTemplates=%s%n", processPackageTemplates);
            System.out.printf("\t\tprocessClasses=%s%n", processClasses);
            System.out.printf("\t\tprocessClassTemplates=%s%n", processClassTemplates);
            System.out.printf("\t\tignoredPackages=%s%n", ignoredPackages_);
            System.out.printf("\t\tignoredPackageTemplates=%s%n", ignorePackageTemplates);
            System.out.printf("\t\tignoredClasses=%s%n", ignoredClasses);
            System.out.printf("\t\tignoredClassTemplates=%s%n", ignoredClassTemplates);
            System.out.printf("\t\tignoredMethods=%s%n", ignoredMethods);
        }
    }

    /**
     * True for a non-null, non-empty value containing ? or *; such a value is never also used as
     * an exact name.
     */
    static boolean isTemplate(String value) {
        return value != null && !value.isEmpty() && (value.contains("?") || value.contains("*"));
    }

    /**
     * Matches text against a wildcard pattern: <b>?</b> matches any single character, <b>*</b> matches any sequence of characters.
     * 
     * @param text text to check.
     * @param pattern pattern for search.
     * @return true if text is like pattern, false otherwise.
     */
    static boolean isStringLike(String text, String pattern) {

        // textIndex counts the text characters consumed so far; a ? or a literal character
        // consumes exactly one, and a * hands the rest to a recursive call.
        int textIndex = 0;

        // When the pattern runs out, the text must be used up as well, so text abc does not match
        // pattern ab.
        for (int patternIndex = 0; patternIndex < pattern.length(); ++patternIndex) {

            // any single character matches:
            if (pattern.charAt(patternIndex) == '?') {
                // A ? needs one more text character; running out of text fails the match.
                if (text.length() - 1 < textIndex) {
                    return false;
                } else {
                    textIndex++;
                    continue;
                }
            } else if (pattern.charAt(patternIndex) == '*') {
                if (patternIndex == pattern.length() - 1) {
                    return true;
                } else {
                    // A * with more pattern after it tries that remainder against each suffix from
                    // textIndex on, shortest skip first; only non-empty suffixes are tried because
                    // i stays below text.length(). Example: text abxc, pattern a*c tries bxc, xc
                    // and c, and c matches.
                    String patternNestedPart = pattern.substring(patternIndex + 1);

                    for (int i = textIndex; i < text.length(); ++i) {
                        if (isStringLike(text.substring(i), patternNestedPart)) {
                            return true;
                        }
                    }

                    // no match was reported for any remaining suffix
                    return false;
                }
            } else {

                if (text.length() - 1 < textIndex) {
                    return false;
                } else {
                    // Literal characters must match exactly, case included.
                    if (pattern.charAt(patternIndex) != text.charAt(textIndex)) {
                        return false;
                    } else {

                        // to see further:
                        textIndex++;
                        continue;
                    }
                }
            }
        }

        // no more chars to process and no faults occurred - is match
        return textIndex == text.length();
    }

    /**
     * @param className
     * @return true, when processing of class should be allowed (is instrumentation enabled).
     */
    private boolean shouldProcess(String className) {

        // The package is everything before the last slash; a class in the default package gets an
        // empty package, which skips both package-template loops below.
        int lastSlash = className.lastIndexOf('/');
        String pkg = lastSlash >= 0 ? className.substring(0, lastSlash) : "";

        // Ignore rules are checked before process rules, so a class matched by both is skipped;
        // processPackage com/a with ignoreClass com/a/B leaves B untransformed.
        if (this.ignoredPackages_.contains(pkg) || this.ignoredClasses.contains(className)) {
            return false;
        }

        if (!pkg.isEmpty()) {
            for (String nextTemplate : this.ignorePackageTemplates) {
                if (isStringLike(pkg, nextTemplate)) {
                    return false;
                }
            }
        }

        for (String nextTemplate : this.ignoredClassTemplates) {
            if (isStringLike(className, nextTemplate)) {
                return false;
            }
        }

        if (this.processPackages_.contains(pkg) || this.processClasses.contains(className)) {
            return true;
        }

        if (!pkg.isEmpty()) {
            for (String nextTemplate : this.processPackageTemplates) {
                if (isStringLike(pkg, nextTemplate)) {
                    return true;
                }
            }
        }

        for (String nextTemplate : this.processClassTemplates) {
            if (isStringLike(className, nextTemplate)) {
                return true;
            }
        }

        // A class that no process rule selects is left as is, so with all four process sets empty
        // nothing is transformed.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.instrument.ClassFileTransformer#transform(java.lang.ClassLoader, java.lang.String, java.lang.Class, java.security.ProtectionDomain, byte[])
     */
    @Override
    public synchronized byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {

        // transform is synchronized because every call shares hierarchyListener, whose delegate,
        // loader and recorded maps are changed here.
        byte[] resultingBuffer = null;

        if (!shouldProcess(className)) {
            if (this.verbose) {
                System.out.printf("%s: skipping class %s%n", LockReporterDefs.LOCKREPORTER_OUT_PREFIX, className);
            }

            // guarantee that hierarchy is traversed correctly:
            this.hierarchyListener.visitClass(classfileBuffer);

            // Returning the input bytes leaves the class exactly as loaded.
            return classfileBuffer;
        }

        if (this.verbose) {
            System.out.printf("%s: transforming class %s%n", LockReporterDefs.LOCKREPORTER_OUT_PREFIX, className);
        }

        // COMPUTE_FRAMES makes ASM recompute stack map frames and the maximum stack and local
        // sizes, which the injected DUP, ASTORE and call sequences change.
        ClassReader reader = new ClassReader(classfileBuffer);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {

            /*
             * (non-Javadoc)
             * 
             * @see org.objectweb.asm.ClassWriter#getCommonSuperClass(java.lang.String, java.lang.String)
             */

            @Override
            protected String getCommonSuperClass(final String type1, final String type2) {
                // Frame computation needs the common superclass of two types; it is answered from
                // the hierarchy the listener recorded and from the defining loader rather than
                // ASM's default lookup.
                return LockReporterClassTransformer.this.hierarchyListener.getCommonSuperClass(type1, type2);
            }
        };
        // Events flow reader, hierarchyListener, ClassProcessor, writer; a class with no
        // ignoreMethod rules gets null here, so none of its methods are skipped.
        ClassVisitor v = new ClassProcessor(Opcodes.ASM5, writer, this.verbose, this.ignoredMethods.get(className));
        this.hierarchyListener.setDelegate(v);
        // ExternalClazz resolves unrecorded classes through this loader, so it must be set before
        // accept starts.
        this.hierarchyListener.definingLoader = loader;
        reader.accept(this.hierarchyListener, ClassReader.EXPAND_FRAMES);
        // The delegate is cleared after accept so later scans of skipped classes forward nowhere;
        // the loader stays set until the writer has produced its bytes.
        this.hierarchyListener.setDelegate(null);
        resultingBuffer = writer.toByteArray();
        this.hierarchyListener.definingLoader = null;

        return resultingBuffer;
    }

    /**
     * Passes class events through to the writer, remembering the class name from visit and
     * wrapping each method's visitor in a MethodProcessor unless the method name is in
     * methodsToSkip.
     */
    private static class ClassProcessor extends ClassVisitor {
        /**
         * Null when the class has no ignoreMethod rules.
         */
        private final Set<String> methodsToSkip;
        private final boolean     verbose;
        private String            className;

        /**
         * Constructor.
         * 
         * @param api
         * @param cv
         */
        public ClassProcessor(int api, ClassVisitor cv, boolean verbose, Set<String> methodsToSkip) {
            super(api, cv);
            this.verbose = verbose;
            this.methodsToSkip = methodsToSkip;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.objectweb.asm.ClassVisitor#visit(int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
         */

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // visit comes before any visitMethod, so className is set by the time a
            // MethodProcessor needs it as owner.
            this.className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.objectweb.asm.ClassVisitor#visitMethod(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
         */

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

            // The writer's method visitor is created first; a skipped method gets it directly, so
            // its code is copied unchanged.
            MethodVisitor transformer = super.visitMethod(access, name, desc, signature, exceptions);
            boolean skipTransformer = this.methodsToSkip != null && this.methodsToSkip.contains(name);

            if (this.verbose && skipTransformer) {
                System.out.printf("%s: skipping method %s.%s%n", LockReporterDefs.LOCKREPORTER_OUT_PREFIX, this.className, name);
            }

            if (skipTransformer) {
                return transformer;
            }
            // getArgumentsAndReturnSizes puts the argument size plus one above the low two bits,
            // so >> 2 gives that size, and subtracting 1 for instance or 2 for static methods
            // gives the last parameter slot. Example: instance (IJ)V gives 1+1+2=4, minus 1 is 3
            // (this 0, int 1, long 2-3); static ()V gives -1, so the scratch slot is 0.
            MethodProcessor processor = new MethodProcessor(this.api, this.className, access, transformer);
            // parameters (and this) occupy the slots up to maxLocal before any store is seen
            processor.maxLocal = (Type.getArgumentsAndReturnSizes(desc) >> 2) - ((access & Opcodes.ACC_STATIC) != 0 ? 2 : 1);
            return processor;
        }

    }

    /**
     * Method visitor, which would modify code simple synchronized alternatives to that would be able to receive reports.
     */
    private static class MethodProcessor extends MethodVisitor {

        private final int access;
        /**
         * Internal name of the declaring class, used to push its Class object for static
         * synchronized methods.
         */
        private final String owner;
        /**
         * Highest local slot known to be written; maxLocal + 1 is the scratch slot for saved lock
         * objects. The injected ASTOREs go straight to super, so they do not raise it.
         */
        private int maxLocal = 0;

        /**
         * Constructor.
         * 
         * @param api
         * @param mv
         */
        public MethodProcessor(int api, String owner, int access, MethodVisitor mv) {
            super(api, mv);
            this.owner = owner;
            this.access = access;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.objectweb.asm.MethodVisitor#visitCode()
         */

        @Override
        public void visitCode() {
            // visitCode is called only for methods with code, so abstract and native synchronized
            // methods get no injection.
            super.visitCode();

            // The JVM takes a synchronized method's monitor before its first instruction runs, so
            // this report fires with the monitor already held, unlike the block and lock() reports
            // below.
            if ((this.access & Opcodes.ACC_SYNCHRONIZED) != 0) {

                // there would be one object more on stack after call to getInstance()
                super.visitMethodInsn(Opcodes.INVOKESTATIC, holderClassName, "getInstance", "()L" + reporterClassName + ";");
                
                // A static method's monitor is its class's Class object, pushed with an LDC of the
                // owner type. The call below consumes reporter, lock object and null, leaving the
                // stack empty as at method entry.
                if ((this.access & Opcodes.ACC_STATIC) != 0) {
                    visitLdcInsn(Type.getType("L" + this.owner + ";"));
                } else {
                    // lock object: this
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                }

                // context argument: null
                super.visitInsn(Opcodes.ACONST_NULL);

                // real call:
                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, reporterClassName, "onSynchronizedMethodEnter",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V");
            }
        }

        /**
         * Reports before each MONITORENTER acquires its monitor. Stack trace: [m], DUP [m,m],
         * ASTORE [m], getInstance [m,r], ALOAD [m,r,m], ACONST_NULL [m,r,m,null], INVOKEINTERFACE
         * [m], then the original MONITORENTER consumes m.
         */
        @Override
        public void visitInsn(final int opcode) {

            if (opcode == Opcodes.MONITORENTER) {

                // monitor is left for original code
                super.visitInsn(Opcodes.DUP);

                // firstly monitor should be saved
                super.visitVarInsn(Opcodes.ASTORE, this.maxLocal + 1);

                super.visitMethodInsn(Opcodes.INVOKESTATIC, holderClassName, "getInstance", "()L" + reporterClassName + ";");

                // lock object: the saved monitor
                super.visitVarInsn(Opcodes.ALOAD, this.maxLocal + 1);

                // context argument: null
                super.visitInsn(Opcodes.ACONST_NULL);

                // real call:
                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, reporterClassName, "onSynchronizedBlockEnter",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V");
            }

            super.visitInsn(opcode);
        }

        /**
         * Matches any INVOKEVIRTUAL or INVOKEINTERFACE named lock with descriptor ()V, whatever
         * its owner; the receiver is duplicated, saved and reported as for MONITORENTER, so the
         * report comes before the lock is taken. Static and INVOKESPECIAL calls are not matched.
         */
        @Override
        public void visitMethodInsn(final int opcode, String owner, String name, String desc, final boolean itfc) {

            if ((opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE) && name.equals("lock") && desc.equals("()V")) {

                // lock is left for original code
                super.visitInsn(Opcodes.DUP);

                // lock should be stored:
                super.visitVarInsn(Opcodes.ASTORE, this.maxLocal + 1);

                super.visitMethodInsn(Opcodes.INVOKESTATIC, holderClassName, "getInstance", "()L" + reporterClassName + ";", false);

                // lock object: the saved lock
                super.visitVarInsn(Opcodes.ALOAD, this.maxLocal + 1);

                // context argument: null
                super.visitInsn(Opcodes.ACONST_NULL);

                // real call:
                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, reporterClassName, "onLockMethodCalled",
                        "(Ljava/util/concurrent/locks/Lock;Ljava/lang/Object;)V", true);
            }

            // The original call still consumes the receiver left by the DUP.
            super.visitMethodInsn(opcode, owner, name, desc, itfc);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.objectweb.asm.MethodVisitor#visitVarInsn(int, int)
         */

        @Override
        public void visitVarInsn(final int opcode, final int var) {

            // A one-slot store at var raises maxLocal to var; a long or double at var fills var
            // and var + 1, so LSTORE 5 raises it to 6 and the scratch slot becomes 7. Loads and
            // IINC leave it unchanged.
            if ((opcode == Opcodes.ASTORE || opcode == Opcodes.FSTORE || opcode == Opcodes.ISTORE) && var > this.maxLocal) {
                this.maxLocal = var;
            }

            if ((opcode == Opcodes.DSTORE || opcode == Opcodes.LSTORE) && var + 1 > this.maxLocal) {
                this.maxLocal = var + 1;
            }

            super.visitVarInsn(opcode, var);
        }
    }

    /**
     * Records, for each class it reads, its superclass or that it is an interface, then forwards
     * the events to the current delegate, if any. getCommonSuperClass answers from this record and
     * falls back to Class.forName through definingLoader for classes it lacks.
     */
    private static class HierarchyListener extends ClassVisitor {

        /**
         * Root at which ancestor chains stop, and the default answer of getCommonSuperClass.
         */
        private static final String OBJECT_CLASS_NAME = "java/lang/Object";

        private final Set<String>         interfaces   = new HashSet<String>();
        private final Map<String, String> superClasses = new HashMap<String, String>();
        /**
         * Null unless setBaseClass is called; while null, every visited class is recorded and
         * findClazz always returns a plain Clazz.
         */
        private String                    baseClassPrefix;
        /**
         * Set by transform only while a class is being rewritten; read by ExternalClazz.
         */
        private ClassLoader               definingLoader;

        public HierarchyListener(int api, ClassVisitor cv) {
            super(api, cv);
        }

        /**
         * Restrict hierarchy recording to classes whose internal name starts with the given prefix; other classes are resolved through the class
         * loader.
         */
        public void setBaseClass(String baseClass) {
            this.baseClassPrefix = baseClass;
        }

        /**
         * Specify a new particular class visitor
         * 
         * @param cv after class is processed, this visitor would be used to process this.
         */
        public void setDelegate(ClassVisitor cv) {
            // cv is ASM's next visitor, which the inherited visit methods forward to; while it is
            // null, events go nowhere.
            this.cv = cv;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.objectweb.asm.ClassVisitor#visit(int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
         */
        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

            // Recording happens before forwarding, so the hierarchy already includes the class
            // being rewritten when the writer asks about it.
            if (this.baseClassPrefix == null || name.startsWith(this.baseClassPrefix)) {
                if ((access & Opcodes.ACC_INTERFACE) == 0) {
                    superClasses.put(name, superName);
                } else {
                    this.interfaces.add(name);
                }
            }

            super.visit(version, access, name, signature, superName, interfaces);
        }

        private class Clazz {
            private String className;

            /**
             * Constructor
             */
            public Clazz(String clazz) {
                this.className = clazz;
            }

            public String getName() {
                return className;
            }

            /**
             * Only a name recorded as an interface reports true; an unrecorded name reports false.
             */
            public boolean isInterface() {
                return interfaces.contains(this.className);
            }

            /**
             * With no recorded superclass the class is loaded through definingLoader and its real
             * superclass used; a recorded parent of java/lang/Object becomes null through
             * findClazz, ending the chain.
             */
            public Clazz getParent() throws ClassNotFoundException {
                String parent = superClasses.get(this.className);
                if (parent == null) {
                    // class was not visited; resolve it through the class loader:
                    return new ExternalClazz(this.className).getParent();
                }
                return findClazz(parent);
            }

        }

        /**
         * Clazz backed by a loaded Class, for names not recorded or outside baseClassPrefix.
         */
        private class ExternalClazz extends Clazz {

            private final Class<?> clazz;

            /**
             * Constructor.
             * 
             * @param clazz
             * @throws ClassNotFoundException
             */
            public ExternalClazz(String clazz) throws ClassNotFoundException {
                super(clazz);
                // Loads without running static initializers; a ClassNotFoundException propagates
                // to getCommonSuperClass, which then answers java/lang/Object.
                this.clazz = Class.forName(clazz.replace('/', '.'), false, definingLoader);
            }

            /**
             * Constructor.
             * 
             * @param clazz
             */
            public ExternalClazz(Class<?> clazz) {
                super(clazz.getName().replace('.', '/'));
                this.clazz = clazz;
            }

            @Override
            public boolean isInterface() {
                return this.clazz.isInterface();
            }

            @Override
            public Clazz getParent() throws ClassNotFoundException {
                Class<?> superclass = this.clazz.getSuperclass();
                // Null at Object or where there is no superclass, ending the ancestor walk the
                // same way findClazz does.
                return superclass != null && superclass != Object.class ? new ExternalClazz(superclass) : null;
            }
        }

        /**
         * Used in reporter Visitor points.
         * 
         * @param type1
         * @param type2
         * @return deepest common ancestor of the 2 given classes.
         */
        public String getCommonSuperClass(final String type1, final String type2) {
            // An interface, Object itself (findClazz gives null) or an unresolvable class all give
            // java/lang/Object.
            try {
                Clazz clazz1 = findClazz(type1);
                Clazz clazz2 = findClazz(type2);

                if (clazz1 == null || clazz2 == null || clazz1.isInterface() || clazz2.isInterface()) {
                    return OBJECT_CLASS_NAME;
                }
                // Each stack holds the type at the bottom and its topmost ancestor below Object on
                // top, so popping both in step walks down from the root until they differ.
                // Example: A extends B extends C and D extends B give C,B,A and C,B,D; C and B
                // match, A and D differ, so the answer is B.
                Deque<String> ancestorStack1 = collectAncestors(clazz1);
                Deque<String> ancestorStack2 = collectAncestors(clazz2);

                String lastCommonAncestor = OBJECT_CLASS_NAME;
                while (!ancestorStack1.isEmpty() && !ancestorStack2.isEmpty()) {
                    String nextAncestor1 = ancestorStack1.pop();
                    String nextAncestor2 = ancestorStack2.pop();

                    if (nextAncestor1.equals(nextAncestor2)) {
                        lastCommonAncestor = nextAncestor1;
                    } else {
                        break;
                    }
                }
                return lastCommonAncestor;
            } catch (ClassNotFoundException exc) {
                return OBJECT_CLASS_NAME;
            }
        }

        /**
         * Pushes the type, then each parent until getParent returns null.
         */
        private static Deque<String> collectAncestors(Clazz current) throws ClassNotFoundException {
            Deque<String> ancestorStack = new ArrayDeque<String>();
            while (current != null) {
                ancestorStack.push(current.getName());
                current = current.getParent();
            }
            return ancestorStack;
        }

        /**
         * Object maps to null so no chain contains it; names inside the prefix, or every name when
         * no prefix is set, use recorded data.
         */
        private Clazz findClazz(String clazz) throws ClassNotFoundException {

            if (clazz.equals(OBJECT_CLASS_NAME)) {
                return null;
            }

            if (this.baseClassPrefix == null || clazz.startsWith(this.baseClassPrefix)) {
                return new Clazz(clazz);
            }

            return new ExternalClazz(clazz);
        }

        /**
         * Visit class to scan for parent -> child relationship.
         * 
         * @param classfileBuffer class contents.
         */
        public void visitClass(byte[] classfileBuffer) {
            // delegation is disabled while the class is only scanned
            ClassVisitor delegate = this.cv;
            this.cv = null;
            new ClassReader(classfileBuffer).accept(this, 0);
            // Restoring the previous delegate means a scan never changes where a rewrite in
            // progress forwards its events.
            this.cv = delegate;
        }
    }
}
