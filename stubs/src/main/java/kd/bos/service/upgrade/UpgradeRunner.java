/*
 * Stand-in for the host's upgrade framework: creates the plug-in named by the first argument,
 * calls beforeExecuteSqlWithResult with the other arguments, prints the UpgradeResult and exits 1
 * when it is not successful.
 */
package kd.bos.service.upgrade;

import java.util.Arrays;

public class UpgradeRunner {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: UpgradeRunner <plug-in class> [ver iteration dbKey sqlFileName]");
            System.exit(2);
        }
        // the arguments not given are null
        String[] call = Arrays.copyOfRange(args, 1, 5);
        IUpgradeService service = (IUpgradeService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        UpgradeResult result = service.beforeExecuteSqlWithResult(call[0], call[1], call[2], call[3]);
        System.out.println("success: " + result.isSuccess());
        System.out.println("errorInfo: " + result.getErrorInfo());
        System.out.println("log: " + result.getLog());
        if (!result.isSuccess()) {
            System.exit(1);
        }
    }
}
