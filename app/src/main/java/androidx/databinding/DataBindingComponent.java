package androidx.databinding;

/**
 * The binding-component interface the data-binding runtime and binding classes name (written by
 * hand, since no data-binding compiler runs in this build). No layout here uses an instance
 * binding adapter, so it declares no getters.
 */
public interface DataBindingComponent {
}
