package com.zalrizo.util.lockchecker;

import com.zalrizo.util.thread.ConcurrentUsageChecker;
import com.zalrizo.util.thread.TMSConcurrentUsageChecker;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/*
 * Java bytecode instrumentation for a concurrent usage checker.
 * Classes annotated with @NotThreadSafe, their subclasses and the classes
 * listed in the properties get their methods wrapped with calls to a
 * ConcurrentUsageChecker. Single methods can be selected in the properties
 * or with the @NotThreadSafeMethod annotation; in that case only the
 * selected methods are instrumented.
 */
public class LockCheckerClassTransformer implements ClassFileTransformer {
    /**
     * This annotation is used on a class to indicate that the class should
     * only be used from a single thread.
     */
    private static final String notThreadSafeAnnotation =
        "Ljavax/annotation/concurrent/NotThreadSafe;";
    
    /**
     * This annotation is used on a method to indicate that the method should
     * only be used from a single thread.
     */
    private static final String notThreadSafeMethodDescriptor = 
        Type.getDescriptor(NotThreadSafeMethod.class);
        
    /**
     * Class constants used for instrumentation.
     */
    private static final Class checkerClass = ConcurrentUsageChecker.class;
    private static final String checkerInternalName =
        checkerClass.getName().replace('.', '/');
    private static final String checkerDescriptor =
        Type.getDescriptor(checkerClass); 
    private static final String jdkCheckerOwner = checkerInternalName;
    private static final String tmsCheckerInternalName =
        TMSConcurrentUsageChecker.class.getName().replace('.', '/');
        
    private static final String enterName = "enter";
    private static final String exitName = "exit";
    private static final String objectArgDescriptor = "(Ljava/lang/Object;)V";
    private static final String checkerFieldName = "concurrentUsageChecker_";
    private static final String constructorName = "<init>";

    /**
     * Clone method
     */
    private static final String cloneName = "clone";
    private static final String cloneReturnPrefix = "()L";
    
    /**
     * Reads hierarchy information from the bytecodes for the transformed
     * classes.
     */
    private HierarchyListener hierarchy =
        new HierarchyListener(Opcodes.ASM5, null);

    /**
     * Verbose output for debugging purposes
     */
    private boolean verbose;

    /**
     * If there's a BASE directive in the properties, we'll restrict subtype
     * checks to this package or null if it applies to all packages.
     */
    private String basePackage = null;
    
    /**
     * Classes that have already been instrumented.
     */
    private Set<String> transformedClasses = new HashSet<String>();

    /**
     * Methods to instrument per class (a null set means all methods) and
     * methods to exclude from checking per class.
     */
    private Map<String, Set<String>> includedMembers =
        new HashMap<String, Set<String>>();
    private Map<String, Set<String>> excludedMembers =
        new HashMap<String, Set<String>>();

    public LockCheckerClassTransformer(Properties properties)
        throws IOException {
        for (Object property_obj : properties.keySet()) {
            String key = property_obj.toString();
            String value = properties.getProperty((String) property_obj);
            // BASE gives the package prefix for subtype checks, e.g. "com.x" becomes "com/x/",
            // which also limits what the hierarchy listener records.
            if (key.equals("BASE") ) {
                basePackage = value.replace('.', '/') + '/';
                hierarchy.setBaseClass(basePackage);
            } else if (key.equals("verbose")) {
                verbose = Boolean.parseBoolean(value);
            } else {
                String str = property_obj.toString();				
                // Any other key is "<class>.<method>", split at the last dot; e.g. "a.b.C.run"
                // gives class "a/b/C" and method "run". A key with no dot throws
                // StringIndexOutOfBoundsException.
                int dot = str.lastIndexOf('.');
                String pkg = str.substring(0, dot);
                pkg = pkg.replace('.', '/');
                String method = str.substring(dot + 1);
                // "*" is stored as a null method, which means every method of the class.
                if (method.equals("*")) {
                    method = null;
                }
                // A leading "-" marks methods excluded from checking; an excluded null entry only
                // matches nothing by name.
                if (pkg.startsWith("-")) {
                    pkg = pkg.substring(1);
                    Set<String> methodSet = excludedMembers.get(pkg);
                    if (methodSet == null) {
                        methodSet = new HashSet<String>();
                        excludedMembers.put(pkg,  methodSet);
                    }
                    methodSet.add(method);
                } else {                
                    // Once a class maps to null (all methods), later single-method entries for it
                    // are ignored; a later "*" does not widen an existing set either.
                    if (includedMembers.containsKey(pkg)) {
                        Set<String> methodSet = includedMembers.get(pkg);
                        if (methodSet != null) {
                            methodSet.add(method);
                        }
                    } else if (method == null) {
                        // Replace everything with "include all"
                        includedMembers.put(pkg,  null);
                    } else {
                        includedMembers.put(pkg,  new HashSet(Collections.singleton(method)));
                    }
                }
            }
        }    
    }

    /**
     * Check if class should be instrumented
     * @param name class name
     * @return true if class should be instrumented
     */
    private boolean shouldInstrument(String name) {
        return ((basePackage == null) ||       // No package restriction
            name.startsWith(basePackage) ||    // Within base package of classes
            includedMembers.containsKey(name)); // Explicit method instrumentation
   }

    /**
     * Converts classfile to instrumented version whose methods report to a
     * ConcurrentUsageChecker.
     * Synchronized since the transformer's state is shared between calls.
     */
    @Override
    public synchronized byte[] transform(ClassLoader loader,
        String className, Class<?> redefiningClass,
        ProtectionDomain protectionDomain, byte[] classfileBuffer)
        throws IllegalClassFormatException {

        // Classes outside the BASE package are returned untouched unless they are named in the
        // properties.
        if (!shouldInstrument(className) ) {
            return classfileBuffer;
        }

        ClassReader classReader = new ClassReader(classfileBuffer);
        hierarchy.definingLoader = loader;

        // compute stack sizes and frames for the instrumented code
        ClassWriter classWriter = new MyClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        // Classes under java/ report to ConcurrentUsageChecker itself; all other classes get
        // TMSConcurrentUsageChecker, so the checker constructed in constructors and clone()
        // differs by package.
        String checkerOwner = (className.startsWith("java/")) ?
            jdkCheckerOwner : tmsCheckerInternalName;
        ClassVisitor classVisitor = new AnnotatedLockCheckerClassAdapter(
            classWriter, checkerOwner, className);

        // Determine whether class is not thread safe and construct the
        // the bytecodes
        hierarchy.setDelegate(classVisitor);
        // EXPAND_FRAMES is required by AdviceAdapter, which the method visitors below extend. The
        // hierarchy listener sees the class first, so the super class name is recorded before
        // getCommonSuperClass may need it.
        classReader.accept(hierarchy, ClassReader.EXPAND_FRAMES);
        // The listener is kept across calls; the delegate is cleared so that no later visit
        // reaches this adapter.
        hierarchy.setDelegate(null);

        AnnotatedLockCheckerClassAdapter lockCheckerAdapter =
            (AnnotatedLockCheckerClassAdapter)classVisitor;
        if (!lockCheckerAdapter.isNotThreadSafeClass()) {
            // Leave the class intact if it is not marked as not thread safe
            return classfileBuffer;
        }

        // If no single method was selected for instrumentation, instrument
        // all methods of the class
        if (!lockCheckerAdapter.hasInstrumentedMethod) {
            // Second pass over the unchanged bytes: the first pass only instrumented methods
            // picked by properties or @NotThreadSafeMethod, so its output is thrown away and every
            // method is wrapped.
            classReader = new ClassReader(classfileBuffer);
            classWriter = new MyClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            classVisitor = new LockCheckerClassAdapter(classWriter,
                checkerOwner, className);
            ((LockCheckerClassAdapter)classVisitor).checkerInParent_ =
               lockCheckerAdapter.checkerInParent_;
            classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
        }
        // Recorded so that subclasses loaded later are treated as not thread safe and reuse this
        // class's checker field instead of declaring their own.
        transformedClasses.add(className);
        return classWriter.toByteArray();
    }

    /*
     * All classes which need to be instrumented get their methods wrapped
     * with calls to the thread safety checker.
     */
    private class LockCheckerClassAdapter extends ClassVisitor {
        private final String className;
        private final String checkerOwner;
        private String superName;
        protected boolean checkerInParent_ = false;

        public LockCheckerClassAdapter(ClassVisitor classVisitor,
            String owner, String name) {
            super(Opcodes.ASM5, classVisitor);
            className = name;
            checkerOwner = owner;
        }

        @Override
        public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces);
            this.superName = superName;
        }

        @Override
        public void visitEnd() {
            // A subclass of an already transformed class inherits the protected field, so
            // declaring it again would shadow the parent's checker.
            if (!checkerInParent_) {
                // Add the ConcurrentUsageChecker *before* visiting the end of
                // the class
                visitField(
                    Opcodes.ACC_PROTECTED + Opcodes.ACC_TRANSIENT,
                    checkerFieldName, Type.getDescriptor(ConcurrentUsageChecker.class),
                    null, null);
            }
            super.visitEnd();
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {

            MethodVisitor methodVisitor = super.visitMethod(access, name, desc, 
                signature, exceptions);

            // Constructors only create the checker; they are never wrapped with enter/exit.
            if (name.equals(constructorName) ) {
                if (!checkerInParent_)
                {
                    if (LockCheckerClassTransformer.this.verbose) System.out.println("\tinstrumenting constructor " + desc);
                    return new ConstructorVisitor(methodVisitor, className, superName);
                }
                else
                {
                    // This class's parent has already been instrumented, so we don't need to explicitly instrument this class.
                    return methodVisitor;
                }
            } else if ((access & (Opcodes.ACC_PRIVATE|Opcodes.ACC_STATIC|Opcodes.ACC_ABSTRACT)) != 0) {
                // Private, static and abstract methods are not instrumented
                return methodVisitor;
            } else if (name.equals(cloneName) && desc.startsWith(cloneReturnPrefix)) {
                // For the clone method, we need to create a new
                // ConcurrentUsageChecker for the new object.
                if (LockCheckerClassTransformer.this.verbose) System.out.println("\tinstrumenting clone() " + desc);
                return new CloneMethodVisitor(methodVisitor, access, name, desc);
            }
            return createMethodVisitor(access, name, desc, methodVisitor);
        }

        protected MethodVisitor createMethodVisitor(int access, String name,
            String desc, MethodVisitor methodVisitor) {
            return new NonThreadSafeMethodVisitor(methodVisitor, access, name, desc);
        }

        class ConstructorVisitor extends MethodVisitor {
            private String superName;
            private String className;
            private int callCount = 0;

            ConstructorVisitor(MethodVisitor methodVisitor, String name,
                String superName) {
                super(Opcodes.ASM5, methodVisitor);
                this.className = name;
                this.superName = superName;
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name,
                String desc, boolean isInterface) {
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
                // Only the first super() call sets the field; later calls to a super constructor
                // on the same owner are ignored. Calls to this(...) do not match superName and so
                // are not hooked.
                if (name.equals(constructorName) && owner.equals(superName) ) {
                    callCount++;
                    if (callCount > 1) {
                        return;
                    }
                    // We need to set the concurrentUsageChecker_ field as soon
                    // as the super class constructor has been called
                    visitVarInsn(Opcodes.ALOAD, 0); // this
                    visitTypeInsn(Opcodes.NEW, checkerOwner);
                    visitInsn(Opcodes.DUP);
                    visitVarInsn(Opcodes.ALOAD, 0); // this
                    visitMethodInsn(Opcodes.INVOKESPECIAL, checkerOwner,
                        constructorName, objectArgDescriptor, false); // (owner)
                    visitFieldInsn(Opcodes.PUTFIELD, className,
                        checkerFieldName, checkerDescriptor);
                }
            }
        }

        class NonThreadSafeMethodVisitor extends AdviceAdapter {
            private String methodName;
            private Label entryLabel = new Label();

            public NonThreadSafeMethodVisitor(MethodVisitor methodVisitor, int access,
                String name, String desc) {
                super(Opcodes.ASM5, methodVisitor, access, name, desc);
                methodName = name;
            }

            @Override
            protected void onMethodEnter() {               
            }

            @Override
            public void visitCode() {
                if (LockCheckerClassTransformer.this.verbose) System.out.println("\tinstrumenting method " + methodName);

                Label start = new Label();

                // Check the concurrent usage
                visitVarInsn(Opcodes.ALOAD, 0); // this
                // The field is still null while a super constructor runs, so methods called from
                // it skip the check instead of failing.
                visitFieldInsn(Opcodes.GETFIELD, className, checkerFieldName,
                    checkerDescriptor);
                visitJumpInsn(Opcodes.IFNULL, start); // if null, skip
                visitVarInsn(Opcodes.ALOAD, 0);
                visitFieldInsn(Opcodes.GETFIELD, className, checkerFieldName,
                    checkerDescriptor);
                // enter returns a String that is discarded.
                visitMethodInsn(Opcodes.INVOKEVIRTUAL, checkerInternalName,
                    enterName, "()" + Type.getDescriptor(String.class), false);
                visitInsn(Opcodes.POP);
                visitLabel(start);
                super.visitCode();
                // The catch-all range starts after the enter call, so an exception thrown by enter
                // itself does not trigger exit.
                mv.visitLabel(entryLabel);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                // Catch-all handler around the method body that exits the
                // checker before the exception is passed on.
                Label entryHandler = new Label();
                // Null type catches every Throwable. The handler is emitted after the body, so the
                // range covers the whole body including return paths.
                mv.visitTryCatchBlock(entryLabel, entryHandler, entryHandler,
                    /*no exceptions*/null);
                mv.visitLabel(entryHandler);

                emitCheckerExit();
                // Rethrow exception.
                mv.visitInsn(Opcodes.ATHROW);
                mv.visitMaxs(maxStack, maxLocals);
            }

            @Override
            protected void onMethodExit(int opcode) {
                // THROW handled in visitMaxs().
                if (opcode == Opcodes.ATHROW) {
                    return;
                } else {
                    emitCheckerExit();
                }
            }

            /**
             * Emitted through super so AdviceAdapter keeps tracking the stack; the null check
             * mirrors the one on entry.
             */
            private void emitCheckerExit() {
                Label end = new Label();
                // Check the concurrent usage
                super.visitVarInsn(Opcodes.ALOAD, 0); // this
                super.visitFieldInsn(Opcodes.GETFIELD, className, checkerFieldName,
                    checkerDescriptor);
                super.visitJumpInsn(Opcodes.IFNULL, end); // if null, skip
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, className, checkerFieldName,
                    checkerDescriptor);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, checkerInternalName,
                    exitName, "()V", false);
                super.visitLabel(end);
            }
        }

        private class CloneMethodVisitor extends AdviceAdapter {
            public CloneMethodVisitor(MethodVisitor methodVisitor, int access,
                String name, String desc) {
                super(Opcodes.ASM5, methodVisitor, access, name, desc);
            }

            @Override
            protected void onMethodEnter() {
            }

            @Override
            protected void onMethodExit(int opcode) {
                // Only normal returns reach here; a thrown exception leaves the clone without a
                // new checker.
                if (opcode == Opcodes.ARETURN) {
                    // Store the returned clone and give it its own checker
                    int clone = newLocal(Type.getType(Object.class));
                    // The returned reference on the stack is stored, then the clone's field is
                    // replaced, then it is reloaded as the return value, leaving the stack as it
                    // was.
                    visitVarInsn(Opcodes.ASTORE, clone);
                    visitVarInsn(Opcodes.ALOAD, clone); // this (clone)
                    // The cast is needed because clone() may be declared to return Object, while
                    // PUTFIELD needs className.
                    visitTypeInsn(Opcodes.CHECKCAST, className);

                    visitTypeInsn(Opcodes.NEW, checkerOwner);
                    visitInsn(Opcodes.DUP);
                    visitVarInsn(Opcodes.ALOAD, clone); // this (clone)
                    visitMethodInsn(Opcodes.INVOKESPECIAL, checkerOwner,
                        constructorName, objectArgDescriptor, false); // (owner)
                    visitFieldInsn(Opcodes.PUTFIELD, className,
                        checkerFieldName, checkerDescriptor);

                    visitVarInsn(Opcodes.ALOAD, clone); // restore the clone as result
                }
            }
        }
    }


    /*
     * All methods on or in classes or subclasses with the @NotThreadSafe
     * annotation get instrumented.
     */
    private class AnnotatedLockCheckerClassAdapter extends LockCheckerClassAdapter {
        private boolean notInterface;
        private String className2;        
        private boolean notThreadSafe;        
        private boolean superTransformed;
        private boolean hasInstrumentedMethod = false;
        
        public AnnotatedLockCheckerClassAdapter(ClassVisitor classVisitor,
            String owner, String name) {
            super(classVisitor, owner, name);
            className2 = name;            
        }
    
        public boolean isNotThreadSafeClass() {
            return notThreadSafe;
        }
        
        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    
            // Interfaces are never marked, since they cannot hold the checker field.
            if (!notThreadSafe && notInterface &&
                desc.equals(notThreadSafeAnnotation)) {
                if (LockCheckerClassTransformer.this.verbose) System.out.println("LockChecker instrumenting class " + className2);
                notThreadSafe = true;
            }
            return super.visitAnnotation(desc, visible);
        }
        
        @Override
        public void visit(int version, int access, String name, String signature, String superName,
            String[] interfaces) {
    
            notInterface = (access & Opcodes.ACC_INTERFACE) == 0;
            if (notInterface) {
                // Only classes transformed earlier in this run count; a super class loaded later
                // is not seen, so load order matters.
                superTransformed = transformedClasses.contains(superName);
                checkerInParent_ = superTransformed;
                // Classes named in the properties count as not thread safe even without the
                // annotation.
                notThreadSafe = superTransformed || includedMembers.containsKey(name);
                if (LockCheckerClassTransformer.this.verbose && notThreadSafe )
                {
                    System.out.println("LockChecker instrumenting class " + className2);
                }
            }
            super.visit(version, access, name, signature, superName, interfaces);
        }
        
        @Override
        public void visitEnd() {
            if (notThreadSafe) {
                super.visitEnd();
            } else {
                // Not instrumented: end the class without the checker field
                cv.visitEnd();
            }
        }
        
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {
            if (notThreadSafe) {
                return super.visitMethod(access,name, desc, signature, exceptions);
            } else {
                // The method is copied without its body being visited, which is harmless because
                // transform then returns the original bytes.
                cv.visitMethod(access, name, desc, signature, exceptions);
                return null;
            }
        }
    
        @Override
        protected MethodVisitor createMethodVisitor(int access, String name,
            String desc, MethodVisitor methodVisitor) {
            boolean instrumented = false;
            // Without a properties entry a method starts uninstrumented; only @NotThreadSafeMethod
            // can select it then. Exclusions apply only to classes that have an entry.
            if (includedMembers.containsKey(className2)) {
                Set<String> methodSet =
                    includedMembers.get(className2);
    
                instrumented = (methodSet == null) || methodSet.contains(name);
                if (excludedMembers.containsKey(className2) &&
                    excludedMembers.get(className2).contains(name)) {
                    instrumented = false;
                }
            }
    
            return new SmartMethodVisitor(methodVisitor, access, name, desc,
                instrumented);
        }
        
        class SmartMethodVisitor extends NonThreadSafeMethodVisitor {
            private boolean instrumented;
            public SmartMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc,
                boolean instrumented) {
                super(methodVisitor, access, name, desc);
                this.instrumented = instrumented;
                // Any selected method stops transform from doing the instrument-all second pass.
                hasInstrumentedMethod = hasInstrumentedMethod | instrumented;
            }
    
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (desc.equals(LockCheckerClassTransformer.notThreadSafeMethodDescriptor)) {
                    instrumented = true;
                    hasInstrumentedMethod = true;
                }
                return super.visitAnnotation(desc, visible);
            }
            
            @Override
            public void visitCode () {
                if (instrumented) {
                    super.visitCode();
                } else {
                    // Unselected methods bypass the adapter so no enter, exit or handler code is
                    // added.
                    mv.visitCode();
                }
            }
    
            @Override
            public void visitMaxs (int maxStack, int maxLocals) {
                if (instrumented) {
                    super.visitMaxs(maxStack, maxLocals);
                } else {
                    mv.visitMaxs(maxStack, maxLocals);
                }
            }
    
            @Override
            protected void onMethodExit(int opcode) {
                if (instrumented) {
                    super.onMethodExit(opcode);
                }
            }
        }
    }

    /**
     * Records the class hierarchy of the classes being transformed.
     */
    private static class HierarchyListener extends ClassVisitor {
        private static final String objectInternalName = "java/lang/Object";
        
        private final Set<String> interfaceNames = new HashSet<String>();
        private final Map<String, String> superNames =
            new HashMap<String, String>();
        private String basePackage;
        private ClassLoader definingLoader;
        
        public HierarchyListener(int api, ClassVisitor cv) {
            super(api, cv);
        }
        
        public void setBaseClass(String newPackage) {
            basePackage = newPackage;
        }
        
        public void setDelegate(ClassVisitor classVisitor) {
            cv = classVisitor;
        }
        
        @Override
        public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
            // Only classes in the BASE package are recorded; the rest are loaded by reflection
            // when needed.
            if ((basePackage == null) || name.startsWith(basePackage) ) {
                if ((access & Opcodes.ACC_INTERFACE) == 0) {
                    superNames.put(name, superName);
                } else {
                    interfaceNames.add(name);
                }
            }
            
            super.visit(version, access, name, signature, superName, interfaces);
        }
    
        /**
         * An internal implementation of ClassWriter.getCommonSuperClass that
         * uses the class hierarchy we're reading from the class files we're
         * transforming; other classes are loaded without initialization.
         */
        public String getCommonSuperClass(String firstClassName, String secondClassName) {
            try {                
                Clazz firstClass = lookupClazz(firstClassName);
                Clazz secondClass = lookupClazz(secondClassName);
                // Object, or any interface, falls back to Object, which is what the verifier
                // accepts for such merges.
                if ((firstClass == null) || (secondClass == null) ||
                    firstClass.isInterface() || secondClass.isInterface() ) {
                    return objectInternalName;
                }
                // Chains run from the top ancestor down, Object excluded. Popping pairs keeps the
                // last equal name, e.g. [A,B,C] and [A,B,D] give B.
                Deque<String> firstSuperClassNames  = ancestorChain(firstClass);
                Deque<String> secondSuperClassNames = ancestorChain(secondClass);
                String commonSuperClass = objectInternalName;
                while (!firstSuperClassNames.isEmpty() && !secondSuperClassNames.isEmpty() ) {
                    String classOneName = firstSuperClassNames.pop();
                    String classTwoName = secondSuperClassNames.pop();
                    if (classOneName.equals(classTwoName) ) {
                        commonSuperClass = classOneName;
                    } else {
                        return commonSuperClass;
                    }
                }
                return commonSuperClass;
            } catch (ClassNotFoundException e) {
                // Return Object as the common parent if a class can't be loaded.
                return objectInternalName;
            }      
        }
        
        private static Deque<String> ancestorChain(Clazz klazz)
            throws ClassNotFoundException {
            
            Deque<String> ancestorNames = new ArrayDeque<String>();
            
            while (klazz != null) {
                ancestorNames.push(klazz.getName());
                klazz = klazz.getParent();
            }
            return ancestorNames;
        }
        
        private Clazz lookupClazz(String className) throws ClassNotFoundException {
            if (className.equals(objectInternalName) ) {
                return null;
            } else {
                if ((basePackage == null) || className.startsWith(basePackage) ) {
                    return new Clazz(className);
                } else {
                    return new ExternalClazz(className);
                }
            }
        }

        private class Clazz {
            private String className;
    
            public Clazz(String className) {
                this.className = className;
            }
    
            public String getName() {
                return className;
            }
    
            public boolean isInterface() {
                return interfaceNames.contains(className);
            }
    
            public Clazz getParent() throws ClassNotFoundException {
                String superClassName = superNames.get(className);
                // A class in the base package that was not read yet is loaded by reflection
                // instead.
                if (superClassName == null) {
                    // No super class. Is it an external class? 
                    return new ExternalClazz(className).getParent();
                }
    
                return lookupClazz(superClassName);
            }
        }

        /**
         * ExternalClazz is used when we're looking up an external class.
         */
        private class ExternalClazz extends Clazz {

            private final Class<?> loadedClass;

            /**
             * Looks up the class for name using the defining loader of the transformed class
             * @param className internal name to load
             */
            public ExternalClazz(String className) throws ClassNotFoundException {
                super(className);
                
                // Loaded without initialization so no static initializer runs during frame
                // computation.
                loadedClass = Class.forName(className.replace('/', '.'), false,
                    definingLoader);
            }

            /**
             * Used by getParent to create an ExternalClazz for the superclass
             */
            public ExternalClazz(Class<?> parent) {
                super(parent.getName().replace('.', '/'));
                loadedClass = parent;
            }

            @Override
            public boolean isInterface() {
                return loadedClass.isInterface();
            }

            /**
             * Returns null for Object, its direct subclasses and interfaces
             */
            @Override
            public Clazz getParent() throws ClassNotFoundException {
                Class<?> parent = loadedClass.getSuperclass();
                // Object, and a null superclass for an interface, end the chain. Calling this on
                // Object itself also ends the chain.
                if (parent != null && parent != Object.class) {
                    return new ExternalClazz(parent);
                } else {
                    return null;
                }
            }

        }
    }

    private class MyClassWriter extends ClassWriter {
        public MyClassWriter(int flags) {
            super(flags);
        }
        
        @Override
        protected String getCommonSuperClass(String firstClass, String secondClass) {
            // Frames are computed from the recorded hierarchy rather than by loading the classes
            // through the writer's class loader.
            return hierarchy.getCommonSuperClass(firstClass, secondClass);
        }
    }
}
