/*
 * Adapts kernel service references for a tree view. getElements yields the top-level items,
 * getChildren the sub-items, getParent the back-link, and getText a one-line label for each kind
 * of reference. Children and labels are built in a list or buffer borrowed from ResourceContext,
 * which is handed back in a finally block after the result has been copied out. A negotiator is
 * also kept in a static field for callers to set and read.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.TypeConvertUtil;

import java.util.List;

/**
 * KernelServiceReference 参照バインダ
 */
public final class KernelServiceReferenceBroker {

    /**
     * kernel サービス i/f
     */
    private static KernelServiceReferenceNegotiator negotiator = null;

    /**
     * @return negotiator
     */
    public static KernelServiceReferenceNegotiator getNegotiator() {
        // Null until setNegotiator has been called. The field is static, so one value is shared by
        // all callers.
        return negotiator;
    }

    public static void setNegotiator(KernelServiceReferenceNegotiator negotiator) {
        KernelServiceReferenceBroker.negotiator = negotiator;
    }

    public static final Object[] getElements(Object inputElement) {
        // Inputs that TypeConvertUtil does not turn into a KernelServiceReference get null instead
        // of an array.
        KernelServiceReference ref = TypeConvertUtil.convert(inputElement, KernelServiceReference.class);

        if (ref == null) {
            // KernelServiceReference インスタンス以外は弾く
            return null;
        }

        // A reference with no parent is returned as itself in a one-element array, and one with a
        // parent returns its child list. For example, a root service R yields [R], while a child C
        // of R that has children D and E yields [D, E].
        return ref.getParent() == null ? new Object[] { inputElement } : ref.getTypedAttribute(
                KernelServiceReference.KEY_CHILD_SERVICE, List.class).toArray();
    }

    @SuppressWarnings("unchecked")
    public static final Object[] getChildren(Object inputElement) {
        if (inputElement instanceof KernelServiceReference) {
            List<Object> list = null;
            try {
                // リソースコンテキストから取得
                list = ResourceContext.getList();

                // The children are copied into the pooled list and then into a new array from
                // toArray before the finally block recycles the list, so the returned array does
                // not share the pooled list.
                List<Object> childService = ((KernelServiceReference) inputElement).getTypedAttribute(
                        KernelServiceReference.KEY_CHILD_SERVICE, List.class);
                list.addAll(childService);

                return list.toArray();

            } finally {
                ResourceContext.recycleList(list);
            }

        } else if (inputElement instanceof KernelServiceMethodReference) {
            List<Object> list = null;
            try {
                // リソースコンテキストから取得
                list = ResourceContext.getList();

                // Method references expose their argument list under the literal key KEY_ARGS.
                List<Object> args = ((KernelServiceMethodReference) inputElement)
                        .getTypedAttribute("KEY_ARGS", List.class);
                list.addAll(args);

                return list.toArray();

            } finally {
                ResourceContext.recycleList(list);
            }
        } else {
            return null;
        }
    }

    public static final Object getParent(Object element) {
        // Only service references have a parent here; every other input returns null.
        if (element instanceof KernelServiceReference) {
            return ((KernelServiceReference) element).getParent();
        } else {
            return null;
        }
    }

    public static String getText(Object element) {
        if (element instanceof KernelServiceReference) {
            KernelServiceReference ref = (KernelServiceReference) element;

            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();

                // The label is built from the kind, name, status name, start mode and description.
                // For example, a root service named alpha with status name RUNNING, autostart
                // false and description demo gives RootService:alpha:RUNNING(MANUAL)(demo).
                buffer.append(ref.getTypedAttribute(KernelServiceReference.KEY_SERVICE_ROOT, Boolean.class) ? "RootService:"
                        : "Service:");
                buffer.append(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_NAME));
                buffer.append(':');
                buffer.append(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME));
                buffer.append('(');
                buffer.append(ref.getTypedAttribute(KernelServiceReference.KEY_SERVICE_AUTOSTART, Boolean.class) ? "AUTO"
                        : "MANUAL");
                buffer.append(')');
                buffer.append('(');
                buffer.append(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_DESC));
                buffer.append(')');

                return buffer.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }

        } else if (element instanceof KernelServiceMethodReference) {
            // Method, attribute and argument labels are a fixed prefix plus the name read by a
            // literal key, for example Method:start.
            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();

                buffer.append("Method:");
                buffer.append(((KernelServiceMethodReference) element).getStringAttribute("KEY_METHOD_NAME"));

                return buffer.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }

        } else if (element instanceof KernelServiceAttributeReference) {
            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();

                buffer.append("ATTR:");
                buffer.append(((KernelServiceAttributeReference) element).getStringAttribute("KEY_NAME"));

                return buffer.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }

        } else if (element instanceof KernelServiceArgumentReference) {
            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();

                buffer.append("ARGS:");
                buffer.append(((KernelServiceArgumentReference) element).getStringAttribute("KEY_NAME"));

                return buffer.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }

        } else {
            return null;
        }

    }

}
