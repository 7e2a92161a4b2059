/*
 * Runs the analyzer container without instrumentation. callAnalyzer converts its options through
 * inherited helpers. Only when the parser flag, Java options, user id and outputDir are all
 * non-null does it call executeContainer with noinstrument and the parser flag, returning that
 * status; otherwise it returns false.
 */
package com.ibm.mono2micro.cli.util;

import com.ibm.mono2micro.cli.subcommands.AbstractAnalyzer;

public class AnalyzeForTransform extends AbstractAnalyzer {

    public boolean callAnalyzer(String sourceDir, String outputDir, String javaParserOpts, boolean noJparser, String userId, boolean isSilent) {
        super.run();
        logger = CustomLogger.getLogger(AnalyzeForTransform.class);
        boolean status = false;
        
        String[] java_opts = this.getJavaParserOpts(javaParserOpts);
        String jparser = this.getNoJparser(noJparser);
        String user = this.getUserId(userId);
        
        if(jparser != null && java_opts != null && user != null && outputDir != null) {
            String[] commands = {"noinstrument", jparser};
            status = this.executeContainer(sourceDir, outputDir, java_opts, user, commands, isSilent, false);
        }
        return status;
    }

}
