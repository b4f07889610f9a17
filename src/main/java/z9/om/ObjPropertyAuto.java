/*
 * Holds property-name constants, grouped into one nested holder per object-model class, so query
 * code names a property through a field instead of a string literal. Each Prop wraps only its
 * name, and a misspelt field reference fails at compile time rather than at query time.
 */
package z9.om;

/**
 * Names of object-model properties, for queries: e.g. ObjPropertyAuto.Cred.idNum.propertyName is "idNum".
 */
public final class ObjPropertyAuto {
	/**
	 * Private, so the class serves only as a namespace and is never instantiated.
	 */
	private ObjPropertyAuto() {
	}

	/** A property, by name. */
	public static final class Prop {
		public final String propertyName;

		/**
		 * Package-private, so only code in z9.om can create Prop values; everything else uses the
		 * constants.
		 */
		Prop(String propertyName) {
			this.propertyName = propertyName;
		}
	}

	public static final class AppClient {
		public static final Prop enabled = new Prop("enabled");
		public static final Prop apiClientType = new Prop("apiClientType");
	}

	public static final class CardPin {
		public static final Prop credNum = new Prop("credNum");
	}

	public static final class ControlledArea {
		public static final Prop unid = new Prop("unid");
		public static final Prop uuid = new Prop("uuid");
	}

	/**
	 * The same name can appear in several holders, such as enabled and expires here and in
	 * CredHolder, because each holder names properties of its own class.
	 */
	public static final class Cred {
		public static final Prop enabled = new Prop("enabled");
		public static final Prop expires = new Prop("expires");
		public static final Prop idNum = new Prop("idNum");
		public static final Prop cardPin = new Prop("cardPin");
		public static final Prop allowedPrivTypes = new Prop("allowedPrivTypes");
	}

	public static final class CredHolder {
		public static final Prop enabled = new Prop("enabled");
		public static final Prop expires = new Prop("expires");
	}

	public static final class CredHolderPrivBinding {
		public static final Prop expires = new Prop("expires");
	}

	public static final class CredHolderStateRecord {
		public static final Prop credHolderState = new Prop("credHolderState");
	}

	public static final class CredPrivBinding {
		public static final Prop expires = new Prop("expires");
	}

	public static final class CredState {
		public static final Prop controlledArea = new Prop("controlledArea");
		public static final Prop inControlledArea = new Prop("inControlledArea");
	}

	public static final class CredStateRecord {
		public static final Prop credState = new Prop("credState");
	}

	public static final class Dev {
		public static final Prop devUse = new Prop("devUse");
		public static final Prop devMod = new Prop("devMod");
	}

	public static final class PrivTypes {
		public static final Prop door = new Prop("door");
	}
}
