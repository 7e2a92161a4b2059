package com.ibm.minerva.analyzer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * One class file of the archive, parsed with ASM. A class file that does not parse throws an
 * unchecked exception from the constructor.
 */
public class ClassProcessor {

    private final ClassNode classNode = new ClassNode();
    private final boolean libraryClass;

    /**
     * @param libraryClass whether the class came from a library archive nested in the application
     */
    public ClassProcessor(byte[] b, boolean libraryClass) {
        new ClassReader(b).accept(classNode, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        this.libraryClass = libraryClass;
    }

    public ClassNode getClassNode() {
        return classNode;
    }

    /**
     * The class name with dots, e.g. com.acme.Order.
     */
    public String getClassName() {
        return classNode.name.replace('/', '.');
    }

    public boolean isLibraryClass() {
        return libraryClass;
    }
}
