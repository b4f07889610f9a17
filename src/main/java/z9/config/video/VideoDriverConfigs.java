/*
 * Holds one config object for each of six video drivers plus an optional executor-thread count,
 * embedded in a persistence entity and bound to XML with element order fixed by propOrder. Callers
 * reach a driver's config by its typed getter, by the driver's fully qualified class name through
 * getDriverConfig, or by the config class through getByConfigClass and setByConfigClass, and all
 * of these route to the same six fields. Adding a driver means updating the class array, a field
 * with its accessors, propOrder and each lookup chain together, or the lookups will miss it.
 */
package z9.config.video;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.config.DriverConfig;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Container class for all the video driver config classes.
 */
@Embeddable
@XmlType(name = "VideoDriverConfigs", namespace = "z9security.com",
        propOrder = {"milestoneDriverConfig", "hanwhaDriverConfig", "lensDriverConfig",
                "z9VideoDriverConfig", "eagleEyeDriverConfig", "numExecutorThreads",
                "verkadaDriverConfig"
        }
)
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public class VideoDriverConfigs {
    private static final Logger logger = LogManager.getLogger(VideoDriverConfigs.class);

    // Lists the same six config classes that getByConfigClass and setByConfigClass recognise; a
    // class added here but not to those chains would get null and a warning on lookup.
    public static final Class[] ALL_VIDEO_DRIVER_CONFIG_CLASSES = new Class[] {
            MilestoneDriverConfig.class,
            HanwhaDriverConfig.class,
            LensDriverConfig.class,
            Z9VideoDriverConfig.class,
            EagleEyeDriverConfig.class,
            VerkadaDriverConfig.class
    };

    // Each driver field starts with a fresh default instance, so the getters return non-null
    // unless a setter was handed null.
    private MilestoneDriverConfig milestoneDriverConfig = new MilestoneDriverConfig();
    private HanwhaDriverConfig hanwhaDriverConfig = new HanwhaDriverConfig();
    private LensDriverConfig lensDriverConfig = new LensDriverConfig();
    private Z9VideoDriverConfig z9VideoDriverConfig = new Z9VideoDriverConfig();
    private EagleEyeDriverConfig eagleEyeDriverConfig = new EagleEyeDriverConfig();
    private VerkadaDriverConfig verkadaDriverConfig = new VerkadaDriverConfig();

    // Stays null until set; JAXB then omits the attribute, and callers must supply their own
    // default.
    private Integer numExecutorThreads;

    public MilestoneDriverConfig getMilestoneDriverConfig() {
        return milestoneDriverConfig;
    }

    public void setMilestoneDriverConfig(MilestoneDriverConfig milestoneDriverConfig) {
        this.milestoneDriverConfig = milestoneDriverConfig;
    }

    public HanwhaDriverConfig getHanwhaDriverConfig() {
        return hanwhaDriverConfig;
    }

    public void setHanwhaDriverConfig(HanwhaDriverConfig hanwhaDriverConfig) {
        this.hanwhaDriverConfig = hanwhaDriverConfig;
    }

    public LensDriverConfig getLensDriverConfig() {
        return lensDriverConfig;
    }

    public void setLensDriverConfig(LensDriverConfig lensDriverConfig) {
        this.lensDriverConfig = lensDriverConfig;
    }

    public Z9VideoDriverConfig getZ9VideoDriverConfig() {
        return z9VideoDriverConfig;
    }

    public void setZ9VideoDriverConfig(Z9VideoDriverConfig z9VideoDriverConfig) {
        this.z9VideoDriverConfig = z9VideoDriverConfig;
    }

    public EagleEyeDriverConfig getEagleEyeDriverConfig() {
        return eagleEyeDriverConfig;
    }

    public void setEagleEyeDriverConfig(EagleEyeDriverConfig eagleEyeDriverConfig) {
        this.eagleEyeDriverConfig = eagleEyeDriverConfig;
    }

    public VerkadaDriverConfig getVerkadaDriverConfig() {
        return verkadaDriverConfig;
    }

    public void setVerkadaDriverConfig(VerkadaDriverConfig verkadaDriverConfig) {
        this.verkadaDriverConfig = verkadaDriverConfig;
    }

    // Written as an XML attribute rather than an element, and boxed so that an absent attribute
    // reads back as null.
    @XmlAttribute
    @CheckForNull
    public Integer getNumExecutorThreads() {
        return numExecutorThreads;
    }

    public void setNumExecutorThreads(Integer numExecutorThreads) {
        this.numExecutorThreads = numExecutorThreads;
    }


    // Matches the driver's exact, case-sensitive fully qualified class name, not the config class,
    // against six literal strings; passing a simple name without the package, or an unknown
    // driver, returns null without logging. A null argument throws NullPointerException from
    // equals.
    @CheckForNull
    public DriverConfig getDriverConfig(@NonNull String driverClassName) {
        if (driverClassName.equals("z9.drivers.video.milestone.MilestoneDriver")) {
            return getMilestoneDriverConfig();
        }
        if (driverClassName.equals("z9.drivers.video.hanwha.HanwhaDriver")) {
            return getHanwhaDriverConfig();
        }
        if (driverClassName.equals("z9.drivers.video.lens.LensVideoDriver")) {
            return getLensDriverConfig();
        }
        if (driverClassName.equals("z9.drivers.video.z9.Z9VideoDriver")) {
            return getZ9VideoDriverConfig();
        }
        if (driverClassName.equals("z9.drivers.video.eagleeye.EagleEyeDriver")) {
            return getEagleEyeDriverConfig();
        }
        if (driverClassName.equals("z9.drivers.video.verkada.VerkadaDriver")) {
            return getVerkadaDriverConfig();
        }
        return null;
    }

    // Compares Class objects with ==, so a subclass of a config class is not matched; unknown
    // classes log a warning and return null. The unchecked cast holds because each branch returns
    // the field whose type is the requested class.
    @CheckForNull
    public <T> T getByConfigClass(@NonNull Class<T> configClass) {
        if (configClass == MilestoneDriverConfig.class) {
            return (T) getMilestoneDriverConfig();
        }
        if (configClass == HanwhaDriverConfig.class) {
            return (T) getHanwhaDriverConfig();
        }
        if (configClass == LensDriverConfig.class) {
            return (T) getLensDriverConfig();
        }
        if (configClass == Z9VideoDriverConfig.class) {
            return (T) getZ9VideoDriverConfig();
        }
        if (configClass == EagleEyeDriverConfig.class) {
            return (T) getEagleEyeDriverConfig();
        }
        if (configClass == VerkadaDriverConfig.class) {
            return (T) getVerkadaDriverConfig();
        }
        logger.warn("getByConfigClass: unknown config class: " + configClass.getName());
        return null;
    }

    // Mirrors getByConfigClass, but an unknown class is ignored and only traced. The value is cast
    // to the matched type, so null clears that field and an object of another type throws
    // ClassCastException.
    public <T> void setByConfigClass(@NonNull Class<T> configClass, T value) {
        if (configClass == MilestoneDriverConfig.class) {
            setMilestoneDriverConfig((MilestoneDriverConfig) value);
        } else if (configClass == HanwhaDriverConfig.class) {
            setHanwhaDriverConfig((HanwhaDriverConfig) value);
        } else if (configClass == LensDriverConfig.class) {
            setLensDriverConfig((LensDriverConfig) value);
        } else if (configClass == Z9VideoDriverConfig.class) {
            setZ9VideoDriverConfig((Z9VideoDriverConfig) value);
        } else if (configClass == EagleEyeDriverConfig.class) {
            setEagleEyeDriverConfig((EagleEyeDriverConfig) value);
        } else if (configClass == VerkadaDriverConfig.class) {
            setVerkadaDriverConfig((VerkadaDriverConfig) value);
        } else if (logger.isTraceEnabled()) {
            logger.trace("setByConfigClass: unknown config class: " + configClass.getName());
        }
    }
}
