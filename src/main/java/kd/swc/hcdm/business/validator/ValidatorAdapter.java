package kd.swc.hcdm.business.validator;

import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;

/**
 * Runs a validator tree on the data of a context. Nodes are run depth first in the order they were
 * added; the results are put into the context. The checks under a node run only when the node
 * passed, or when it failed with a level below Error (Warning, Info), so a fatal or plain error stops
 * its branch.
 */
public class ValidatorAdapter {

    private final ValidateContext<?> validateContext;

    private final ValidatorTree validatorTree;

    private ValidatorAdapter(ValidateContext<?> validateContext, ValidatorTree validatorTree) {
        this.validateContext = validateContext;
        // A null tree becomes an empty one, so validate then records nothing.
        this.validatorTree = validatorTree == null ? new ValidatorTree() : validatorTree;
    }

    public static ValidatorAdapter build(ValidateContext<?> validateContext, ValidatorTree validatorTree) {
        return new ValidatorAdapter(validateContext, validatorTree);
    }

    /**
     * Runs the tree from its root.
     */
    public void validate() {
        run(validatorTree.getRoot());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(ValidatorTree.Node node) {
        // goOn starts true, so the children of the root (which has no check) and of a check
        // returning null always run.
        boolean goOn = true;
        IValidator validator = node.getValidator();
        if (validator != null) {
            ValidateResult result = validator.validate(validateContext);
            if (result != null) {
                validateContext.addResult(result);
                // A failure at Warning, Info or a null level still lets the children run. Only
                // FatalError and Error stop them.
                goOn = result.isSuccess() || !isBlocking(result.getLevel());
            }
        }
        if (goOn) {
            // A blocked node stops only its own subtree; its siblings still run.
            for (ValidatorTree.Node child : node.getChildren()) {
                run(child);
            }
        }
    }

    private static boolean isBlocking(ErrorLevel level) {
        return ErrorLevel.FatalError.equals(level) || ErrorLevel.Error.equals(level);
    }

    public ValidateContext<?> getValidateContext() {
        return validateContext;
    }
}
