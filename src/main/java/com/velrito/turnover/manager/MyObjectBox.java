/*
 * Builds the ObjectBox data model for fifteen stored types and hands it to a BoxStoreBuilder.
 * builder() calls getModel(), which uses one ModelBuilder to record the highest entity, index and
 * relation ids and then runs one buildEntity method per type. Each of those opens an entity, sets
 * its id pair and last property id, adds typed properties with their id pairs, flags and optional
 * index ids, and closes it with entityDone. The model is serialized to bytes for the
 * BoxStoreBuilder constructor, and builder() then registers each type's companion __INSTANCE.
 * Nothing is cached: every call rebuilds the model from scratch.
 */
package com.velrito.turnover.manager;

import com.velrito.turnover.manager.anonymous.AnonymousState_;
import com.velrito.turnover.manager.refresh.Refresh_;
import com.velrito.turnover.manager.reply.Reply_;
import com.velrito.turnover.manager.silenttask.AsyncTask_;
import com.velrito.turnover.model.Circle_;
import com.velrito.turnover.model.Friend_;
import com.velrito.turnover.model.InviteRecord_;
import com.velrito.turnover.model.Session_;
import com.velrito.turnover.model.Upload_;
import com.velrito.turnover.model.account.Account_;
import com.velrito.turnover.model.interest.Interest_;
import com.velrito.turnover.model.message.Message_;
import com.velrito.turnover.model.moment.Moment_;
import com.velrito.turnover.model.vision.Vision_;
import com.velrito.turnover.network.websocket.core.Request_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyType;

/**
 * Has only static members and no fields, so it is used without creating an instance.
 */
public class MyObjectBox {

    /**
     * Returns the builder unbuilt, so the caller can still set store options before calling
     * build() on it.
     */
    public static BoxStoreBuilder builder() {
        // getModel() runs before any entity is registered, because the constructor needs the
        // finished model bytes.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // There is one entity() call per buildEntity method in getModel(), fifteen on each side,
        // in the same order. A type added to the model needs both its buildEntity call and a line
        // here.
        builder.entity(Interest_.__INSTANCE);
        builder.entity(AnonymousState_.__INSTANCE);
        builder.entity(AsyncTask_.__INSTANCE);
        builder.entity(Circle_.__INSTANCE);
        builder.entity(Moment_.__INSTANCE);
        builder.entity(Upload_.__INSTANCE);
        builder.entity(Vision_.__INSTANCE);
        builder.entity(Reply_.__INSTANCE);
        builder.entity(Account_.__INSTANCE);
        builder.entity(Friend_.__INSTANCE);
        builder.entity(Message_.__INSTANCE);
        builder.entity(Session_.__INSTANCE);
        builder.entity(Refresh_.__INSTANCE);
        builder.entity(InviteRecord_.__INSTANCE);
        builder.entity(Request_.__INSTANCE);
        // Returns the same builder instance that the entity() calls were made on.
        return builder;
    }

    /**
     * The model ends up as a byte array because ModelBuilder.build() serializes everything
     * gathered between the last*Id calls and the buildEntity calls.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // 16 is the highest entity id used below, on AnonymousState's id(16, ...), and the long
        // matches that entity's uid. Entity id 15 appears nowhere in this model, so the numbering
        // has a gap and is not a count of entities.
        modelBuilder.lastEntityId(16, 7463324530956279402L);
        // 17 is the index id of AnonymousState's id property, the highest index id below. Index id
        // 16 is not used by any property here.
        modelBuilder.lastIndexId(17, 8064130516077759740L);
        // Zero on both sides fits this model, which declares no relation properties. Each entity
        // is stored in flat, typed columns.
        modelBuilder.lastRelationId(0, 0L);
        buildEntityInterest(modelBuilder);
        buildEntityAnonymousState(modelBuilder);
        buildEntityAsyncTask(modelBuilder);
        buildEntityCircle(modelBuilder);
        buildEntityMoment(modelBuilder);
        buildEntityUpload(modelBuilder);
        buildEntityVision(modelBuilder);
        buildEntityReply(modelBuilder);
        buildEntityAccount(modelBuilder);
        buildEntityFriend(modelBuilder);
        buildEntityMessage(modelBuilder);
        buildEntitySession(modelBuilder);
        buildEntityRefresh(modelBuilder);
        buildEntityInviteRecord(modelBuilder);
        buildEntityRequest(modelBuilder);
        // entityDone() has been called once per buildEntity method at this point, and only then is
        // the model complete enough to serialize.
        return modelBuilder.build();
    }

    /**
     * Every buildEntity method follows the same steps. It opens a named entity, sets its id and
     * uid, sets the highest property id, adds the properties, and calls entityDone(). The entity()
     * call must come before property() calls, and entityDone() must close the entity before the
     * next one opens.
     */
    private static void buildEntityInterest(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Interest");
        // lastPropertyId(12, ...) repeats the id pair of the remark property below. Here it is the
        // highest property id, not the last one declared.
        entityBuilder.id(14, 2249011939324188168L).lastPropertyId(12, 6040049894488088941L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 6146921889801348940L).flags(1);
        // The String key is indexed through indexId(15, ...), and its flags value 2080 differs
        // from the 2048 used on AsyncTask, Moment, Upload, Vision, Refresh and Request keys. That
        // value has to stay tied to this property's index.
        entityBuilder.property("id", PropertyType.String).id(2, 1513342367609443901L).flags(2080).indexId(15, 668992868342294590L);
        entityBuilder.property("name", PropertyType.String).id(3, 7143838508687558341L);
        // remark has id 12 yet sits between ids 3 and 4. The ids here do not follow declaration
        // order, so a property is matched by its id pair rather than by where it appears.
        entityBuilder.property("remark", PropertyType.String).id(12, 6040049894488088941L);
        entityBuilder.property("creator", PropertyType.String).id(4, 7167343556714794153L);
        entityBuilder.property("avatar", PropertyType.String).id(5, 731149142052070393L);
        entityBuilder.property("members", PropertyType.String).id(6, 4877362835817061562L);
        entityBuilder.property("membersInfo", PropertyType.String).id(7, 994631870239596587L);
        entityBuilder.property("createdTime", PropertyType.Long).id(8, 4010923016638662819L).flags(4);
        entityBuilder.property("updateTime", PropertyType.Long).id(9, 7385885623776066961L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(10, 4385043952230594094L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(11, 2014981700893699346L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityAnonymousState(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AnonymousState");
        // Entity id 16 is the one that lastEntityId in getModel() points to. lastPropertyId is 6,
        // but the properties use only ids 1 to 5.
        entityBuilder.id(16, 7463324530956279402L).lastPropertyId(6, 2417069705378508366L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 5755288325278617824L).flags(1);
        // indexId(17, ...) is the highest index id in the model and matches lastIndexId in
        // getModel(). A new index would need an id above 17 and an updated lastIndexId.
        entityBuilder.property("id", PropertyType.String).id(2, 62082974929646884L).flags(2080).indexId(17, 8064130516077759740L);
        entityBuilder.property("createdTime", PropertyType.Long).id(3, 1440629856689735227L).flags(4);
        entityBuilder.property("state", PropertyType.Int).id(4, 3615298440167933422L).flags(4);
        entityBuilder.property("members", PropertyType.String).id(5, 3968296891880225815L);
        entityBuilder.entityDone();
    }

    private static void buildEntityAsyncTask(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AsyncTask");
        // The last property id equals the dbId pair, 10, because dbId carries id 10 and no
        // property here uses id 1.
        entityBuilder.id(9, 2082978834842999729L).lastPropertyId(10, 3749793610274337733L);
        entityBuilder.property("dbId", PropertyType.Long).id(10, 3749793610274337733L).flags(1);
        // Only this id and the Long key carry flags in this entity. The text fields carry none and
        // are therefore not indexed.
        entityBuilder.property("id", PropertyType.String).id(2, 7533242589199169332L).flags(2048).indexId(10, 2911459654767633464L);
        entityBuilder.property("text", PropertyType.String).id(3, 3843440720355847231L);
        entityBuilder.property("type", PropertyType.Int).id(4, 3786333948748503861L).flags(4);
        entityBuilder.property("originId", PropertyType.String).id(5, 1475894480573731007L);
        entityBuilder.property("uploading", PropertyType.String).id(6, 4248876930958197857L);
        entityBuilder.property("uploaded", PropertyType.String).id(7, 6593839344429773582L);
        entityBuilder.property("desc1", PropertyType.String).id(8, 9036875248217294309L);
        entityBuilder.property("desc2", PropertyType.String).id(9, 6777456152707595919L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCircle(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Circle");
        // lastPropertyId is 18, for anonymous. Ids 11 to 14 are used by no property, so student
        // starts at 15 after that gap.
        entityBuilder.id(7, 6783897154112226046L).lastPropertyId(18, 8828423161738289843L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 1048104005465801049L).flags(1);
        // Circle's String id takes index 7, matching the entity's own id number. Index and entity
        // ids are separate sequences, so the match is not required.
        entityBuilder.property("id", PropertyType.String).id(2, 4337714104777780683L).flags(2080).indexId(7, 8010798356822947819L);
        entityBuilder.property("name", PropertyType.String).id(3, 3703132172297212109L);
        entityBuilder.property("student", PropertyType.String).id(15, 8868882244623038895L);
        entityBuilder.property("creator", PropertyType.String).id(4, 4805014133819102540L);
        entityBuilder.property("avatar", PropertyType.String).id(5, 3098625770669323782L);
        entityBuilder.property("members", PropertyType.String).id(6, 7136643764137742869L);
        entityBuilder.property("managers", PropertyType.String).id(7, 4927439642308898792L);
        entityBuilder.property("createdTime", PropertyType.Long).id(8, 536558481301982848L).flags(4);
        entityBuilder.property("updateTime", PropertyType.Long).id(9, 9110331775663414490L).flags(4);
        entityBuilder.property("joinType", PropertyType.Int).id(10, 8620328483226349011L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(16, 8225863394102152746L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(17, 479500496955033415L).flags(4);
        entityBuilder.property("anonymous", PropertyType.Int).id(18, 8828423161738289843L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityMoment(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Moment");
        // lastPropertyId 14 belongs to info, which is declared fifth. Moment has ids 1 to 14 with
        // no gaps.
        entityBuilder.id(8, 2978159318134360088L).lastPropertyId(14, 3332232837321731665L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 7047709840517508347L).flags(1);
        // Moment has two indexed String keys, localId and remoteId, on indexes 8 and 9. A record
        // can therefore be looked up by either key.
        entityBuilder.property("localId", PropertyType.String).id(2, 5836913823289125063L).flags(2048).indexId(8, 3707026465778115531L);
        entityBuilder.property("remoteId", PropertyType.String).id(3, 6414543614503687439L).flags(2048).indexId(9, 9209148074573603836L);
        entityBuilder.property("user", PropertyType.String).id(4, 2648478115871298738L);
        entityBuilder.property("info", PropertyType.String).id(14, 3332232837321731665L);
        entityBuilder.property("review", PropertyType.Int).id(5, 2354225762330492105L).flags(4);
        entityBuilder.property("text", PropertyType.String).id(6, 715409050462634529L);
        entityBuilder.property("contents", PropertyType.String).id(7, 5709614351707820305L);
        entityBuilder.property("locals", PropertyType.String).id(8, 3839883519317681981L);
        entityBuilder.property("location", PropertyType.String).id(9, 4773862404556802677L);
        entityBuilder.property("link", PropertyType.String).id(10, 4036471527085560066L);
        entityBuilder.property("comments", PropertyType.String).id(11, 1195667714994308816L);
        entityBuilder.property("likes", PropertyType.String).id(12, 2586313291159597435L);
        entityBuilder.property("createdTime", PropertyType.Long).id(13, 8394490345648245145L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityUpload(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Upload");
        // Upload uses property ids 1 to 13 in declaration order, and 13 is successBlocks, the
        // final line.
        entityBuilder.id(4, 2574486575578170267L).lastPropertyId(13, 218411459798005751L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 1520135102822953814L).flags(1);
        entityBuilder.property("userId", PropertyType.String).id(2, 914641986910823798L);
        entityBuilder.property("uuid", PropertyType.String).id(3, 6119118091123729383L);
        entityBuilder.property("path", PropertyType.String).id(4, 6488433218587517999L);
        entityBuilder.property("ext", PropertyType.String).id(5, 5847563135183500076L);
        // digest is the only indexed property in Upload. userId, uuid and path are stored without
        // an index.
        entityBuilder.property("digest", PropertyType.String).id(6, 2728732022941413015L).flags(2048).indexId(4, 6490281450744043786L);
        entityBuilder.property("uploadServer", PropertyType.String).id(7, 1892450453809953583L);
        entityBuilder.property("blockCount", PropertyType.Int).id(8, 4277100644801286558L).flags(4);
        entityBuilder.property("currentBlock", PropertyType.Int).id(9, 3449276280361587407L).flags(4);
        entityBuilder.property("url", PropertyType.String).id(10, 8898421414657355346L);
        entityBuilder.property("fileLength", PropertyType.Long).id(11, 888162924124681129L).flags(4);
        entityBuilder.property("blockSize", PropertyType.Int).id(12, 8217247067548947261L).flags(4);
        entityBuilder.property("successBlocks", PropertyType.String).id(13, 218411459798005751L);
        entityBuilder.entityDone();
    }

    /**
     * Vision declares the same property names and types as Moment, in the same order, but every id
     * pair is its own. The two entities share no property uids.
     */
    private static void buildEntityVision(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Vision");
        // Unlike Moment, every property id here follows declaration order, so the last property,
        // createdTime at 14, is also the highest.
        entityBuilder.id(11, 2307260983645833321L).lastPropertyId(14, 3805888441615171518L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 1238259019137985174L).flags(1);
        // localId and remoteId take index ids 12 and 13, distinct from Moment's 8 and 9, since
        // index ids are unique across the whole model.
        entityBuilder.property("localId", PropertyType.String).id(2, 3278578818278870736L).flags(2048).indexId(12, 5157172277884760930L);
        entityBuilder.property("remoteId", PropertyType.String).id(3, 7662618776311480157L).flags(2048).indexId(13, 2474015101788335231L);
        entityBuilder.property("user", PropertyType.String).id(4, 7415612973682384039L);
        entityBuilder.property("info", PropertyType.String).id(5, 4538381571905099833L);
        entityBuilder.property("review", PropertyType.Int).id(6, 4489211646925918641L).flags(4);
        entityBuilder.property("text", PropertyType.String).id(7, 329863972477034020L);
        entityBuilder.property("contents", PropertyType.String).id(8, 7366480755399589532L);
        entityBuilder.property("locals", PropertyType.String).id(9, 618937510739217853L);
        entityBuilder.property("location", PropertyType.String).id(10, 4866238716003976188L);
        entityBuilder.property("link", PropertyType.String).id(11, 6056913917153032739L);
        entityBuilder.property("comments", PropertyType.String).id(12, 5135640080170323067L);
        entityBuilder.property("likes", PropertyType.String).id(13, 8834236043854950376L);
        entityBuilder.property("createdTime", PropertyType.Long).id(14, 3805888441615171518L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityReply(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Reply");
        // lastPropertyId 8 is createdTime, declared third. Id 7 is used by no property in Reply.
        entityBuilder.id(10, 4581207028284069830L).lastPropertyId(8, 1100289363178832324L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 9199746292741919884L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 6660132414157146352L).flags(2080).indexId(11, 4709041222896319321L);
        entityBuilder.property("createdTime", PropertyType.Long).id(8, 1100289363178832324L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(3, 185754866459010821L).flags(4);
        entityBuilder.property("sender", PropertyType.String).id(4, 1874802262847236350L);
        entityBuilder.property("obj", PropertyType.String).id(5, 6946133000356952604L);
        entityBuilder.property("targetId", PropertyType.String).id(6, 6114008025249445339L);
        entityBuilder.entityDone();
    }

    /**
     * Account is the only entity whose indexed key is named phone rather than id. Its index id 1
     * is the lowest in the model.
     */
    private static void buildEntityAccount(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Account");
        // Account's ids run 1 to 8 in order, so the last property, status, also holds the highest
        // id.
        entityBuilder.id(2, 6854100378125934626L).lastPropertyId(8, 2048464460413819508L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 2281708748653225342L).flags(1);
        entityBuilder.property("phone", PropertyType.String).id(2, 4564195050789586904L).flags(2080).indexId(1, 521899204635246112L);
        entityBuilder.property("info", PropertyType.String).id(3, 4553430460272470327L);
        entityBuilder.property("createdTime", PropertyType.Long).id(4, 294949404489413982L).flags(4);
        entityBuilder.property("loginTime", PropertyType.Long).id(5, 1096915396895064923L).flags(4);
        // searchMe is a Bool stored with flags(4), the same flag used on the Int and Long fields
        // throughout.
        entityBuilder.property("searchMe", PropertyType.Bool).id(6, 284140824050527150L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(7, 6854499099299831656L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(8, 2048464460413819508L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityFriend(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Friend");
        // lastPropertyId is 10, yet the properties use only ids 1 to 7. The pair passed here
        // matches none of them.
        entityBuilder.id(3, 7458486925718636622L).lastPropertyId(10, 9126140965495171219L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 875271659745382029L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 2713018073273000049L).flags(2080).indexId(3, 5342210553192011690L);
        entityBuilder.property("info", PropertyType.String).id(3, 3948833641966355916L);
        entityBuilder.property("remark", PropertyType.String).id(4, 6188193519128944603L);
        entityBuilder.property("createdTime", PropertyType.Long).id(5, 3288949926033106713L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(6, 5766160691976932714L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(7, 7190431593440872972L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Message");
        // Message has the highest lastPropertyId, 22. Ids 1 to 22 are all used, with describe6
        // last.
        entityBuilder.id(6, 4115576997091521431L).lastPropertyId(22, 1493024752044189811L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 3938731470273211708L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 3150218088869821394L).flags(2080).indexId(6, 637018578214511023L);
        entityBuilder.property("version", PropertyType.String).id(3, 8252559550623946105L);
        entityBuilder.property("sendTime", PropertyType.Long).id(4, 8721323756603463131L).flags(4);
        entityBuilder.property("readTime", PropertyType.Long).id(5, 5258109303270920970L).flags(4);
        entityBuilder.property("content", PropertyType.String).id(6, 7065130412656693869L);
        entityBuilder.property("url", PropertyType.String).id(7, 1384241873054035284L);
        entityBuilder.property("sessionId", PropertyType.String).id(8, 2823527634333021489L);
        entityBuilder.property("sessionType", PropertyType.Int).id(9, 4220304254645633928L).flags(4);
        entityBuilder.property("sender", PropertyType.String).id(10, 7756830184069838722L);
        entityBuilder.property("source", PropertyType.Int).id(11, 8019120201244107322L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(12, 281817404457939788L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(13, 6216638701204420896L).flags(4);
        entityBuilder.property("destroy", PropertyType.Int).id(14, 958072727559637992L).flags(4);
        // anonymous is a Bool here but an Int in Circle. Each entity gives its own type to a
        // property name.
        entityBuilder.property("anonymous", PropertyType.Bool).id(15, 7684591505044941169L).flags(4);
        entityBuilder.property("urgent", PropertyType.Bool).id(16, 3696242649270631807L).flags(4);
        entityBuilder.property("describe1", PropertyType.String).id(17, 4750664234742175851L);
        entityBuilder.property("describe2", PropertyType.String).id(18, 717117789216897815L);
        entityBuilder.property("describe3", PropertyType.String).id(19, 4225274341901036963L);
        entityBuilder.property("describe4", PropertyType.String).id(20, 3716786715422340647L);
        entityBuilder.property("describe5", PropertyType.String).id(21, 4622246004538993805L);
        entityBuilder.property("describe6", PropertyType.String).id(22, 1493024752044189811L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySession(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Session");
        // lastPropertyId 12 is target, declared third. No property here has id 1.
        entityBuilder.id(5, 1492293626986835847L).lastPropertyId(12, 4106794992815913725L);
        // dbId uses property id 11 instead of 1 but keeps flags(1), the same flag every other
        // entity's key Long has.
        entityBuilder.property("dbId", PropertyType.Long).id(11, 2316061460678522094L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 4503887959455543296L).flags(2080).indexId(5, 2109954559123121496L);
        entityBuilder.property("target", PropertyType.String).id(12, 4106794992815913725L);
        entityBuilder.property("type", PropertyType.Int).id(3, 3049175687856436883L).flags(4);
        entityBuilder.property("readTime", PropertyType.Long).id(4, 3046544339438513851L).flags(4);
        entityBuilder.property("lastInput", PropertyType.String).id(5, 3123440550605410427L);
        entityBuilder.property("lastInputType", PropertyType.Int).id(6, 1652466503008279521L).flags(4);
        entityBuilder.property("destroy", PropertyType.Int).id(7, 6435715459759212480L).flags(4);
        entityBuilder.property("anonymous", PropertyType.Bool).id(8, 2359386235740608177L).flags(4);
        entityBuilder.property("urgent", PropertyType.Bool).id(9, 4727662573695905962L).flags(4);
        entityBuilder.property("atTime", PropertyType.Long).id(10, 9051145460521939274L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityRefresh(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Refresh");
        // Refresh is the smallest entity, with four properties using ids 1 to 4. Its id key has
        // index 14.
        entityBuilder.id(12, 3220087256643859471L).lastPropertyId(4, 7906956481971777445L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 7211666457001903181L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 2529854456754294723L).flags(2048).indexId(14, 8111895961948928811L);
        entityBuilder.property("sender", PropertyType.String).id(3, 2551461612966335811L);
        entityBuilder.property("type", PropertyType.Int).id(4, 7906956481971777445L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityInviteRecord(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("InviteRecord");
        // lastPropertyId 11 belongs to type, near the end, while targetId at id 4 is declared
        // last. Id 3 is used by no property.
        entityBuilder.id(13, 3986346781841527698L).lastPropertyId(11, 4273123332113719649L);
        entityBuilder.property("dbId", PropertyType.Long).id(1, 1051091980536234526L).flags(1);
        // This String id has no flags and no indexId, unlike the id keys of most other entities.
        // Queries on it have no index behind them.
        entityBuilder.property("id", PropertyType.String).id(2, 1337774330787856821L);
        entityBuilder.property("originator", PropertyType.String).id(5, 5470127832561326052L);
        entityBuilder.property("acceptor", PropertyType.String).id(6, 4860690144765542667L);
        entityBuilder.property("content", PropertyType.String).id(7, 3175757045688400144L);
        entityBuilder.property("desc", PropertyType.String).id(10, 560213517857848702L);
        entityBuilder.property("createdTime", PropertyType.Long).id(8, 2549285033135913167L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(9, 1298514564612658447L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(11, 4273123332113719649L).flags(4);
        entityBuilder.property("targetId", PropertyType.String).id(4, 5738121416072960537L);
        entityBuilder.entityDone();
    }

    private static void buildEntityRequest(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Request");
        // Request has entity id 1, and its properties use ids 1 to 5 in order.
        entityBuilder.id(1, 4755819886624816513L).lastPropertyId(5, 8987657789057131221L);
        // The Long key with flags(1) is named id here. Elsewhere that role is held by dbId, and id
        // is a String.
        entityBuilder.property("id", PropertyType.Long).id(1, 8926344156743547989L).flags(1);
        // requestId is the String key, indexed with index id 2 and flags 2048.
        entityBuilder.property("requestId", PropertyType.String).id(2, 6332849956740389242L).flags(2048).indexId(2, 8750215539472714983L);
        entityBuilder.property("header", PropertyType.String).id(3, 2646128788935972893L);
        entityBuilder.property("json", PropertyType.String).id(4, 2747890570211735620L);
        entityBuilder.property("level", PropertyType.Int).id(5, 8987657789057131221L).flags(4);
        entityBuilder.entityDone();
    }
}
