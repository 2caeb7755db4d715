/*
 * Shows the settings screen, opens the user agreement on a page of its own, and writes the
 * notification settings to the database when the screen stops. onCreate only inflates the layout.
 * termsOfUse wraps the agreement HTML in a CalendarEvent and passes it to SinglePageTemplate
 * through an Intent. onStop starts SaveNotificationsTask, which works on a background thread: it
 * replaces the contents of notifications_table with the current values of BillingManager's static
 * notification fields, then calls SoapSync.saveSettings. The settings live in those static fields
 * while the screen is open, and this class writes them to the database only from onStop.
 */
package pro.medio.calend_common.Activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.database.LocalDatabaseHelper;
import app.sync.SoapSync;

import pro.medio.calend_common.R;

/**
 * A settings screen with no fields of its own. Every value it saves is read from static fields on
 * BillingManager when the save runs, so whatever those fields hold at that moment is what gets
 * stored.
 */
public class SettingsPage extends AppCompatActivity {

    /**
     * Builds the screen from the activity_settings layout. Nothing is read from savedInstanceState
     * and nothing is loaded from the database here, so this method restores no state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The AppCompatActivity super call must come before setContentView so the compat window
        // and theme are set up before the views are inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    /**
     * Runs each time the activity leaves the foreground, not only when it finishes. Opening the
     * agreement through termsOfUse covers this screen with SinglePageTemplate, so that alone
     * triggers a save.
     */
    @Override
    public void onStop() {
        // Android requires the super call in onStop. Without it the framework throws a
        // SuperNotCalledException.
        super.onStop();
        // A new task object is made on every stop because an AsyncTask instance can run only once.
        // On the default serial executor, saves from repeated stops run one after another on one
        // background thread and never overlap.
        new SaveNotificationsTask().execute();
    }

    /**
     * Public, void, and taking a single View, which is the form Android requires for a click
     * handler named in a layout's android:onClick attribute. The view argument is not read.
     */
    public void termsOfUse(View view){
        // The agreement is kept as HTML markup with character entities such as &nbsp; and &laquo;.
        // The screen that shows it must render HTML; shown as plain text, the tags and entities
        // would appear literally.
        String html = "<p>Общество с&nbsp;ограниченной ответственностью &laquo;ПРИМЕР&raquo;, именуемое в&nbsp;дальнейшем Правообладатель, адресует настоящее Соглашение любому совершеннолетнему физическому лицу (далее&nbsp;&mdash; Пользователь), которое заключает Соглашение, полностью и&nbsp;безоговорочно соглашаясь со&nbsp;всеми его условиями, указанными в&nbsp;настоящем Соглашении.</p>\n" +
                "<p>Настоящее Соглашение является публичной офертой (публичным предложением), акцептом (принятием условий) которой является установка Приложения на&nbsp;мобильные устройства Пользователя. В&nbsp;случае несогласия Пользователя с&nbsp;какими-либо условиями Соглашения, Соглашение не&nbsp;заключается, и&nbsp;Пользователь не&nbsp;имеет права использовать Приложение.</p>\n" +
                "<p> Правообладатель и&nbsp;Пользователь совместно именуются &laquo;Стороны&raquo;, а&nbsp;по&nbsp;отдельности&nbsp;&mdash; &laquo;Сторона&raquo;.</p>\n" +
                "<p><strong>1. Терминология и&nbsp;заверения Пользователя</strong></p>\n" +
                "<p><strong> 1.1. Терминология</strong> <br>\n" +
                "<strong>Акцепт&nbsp;</strong>&mdash; согласие с&nbsp;Соглашением, путем совершения определенных действий.<br>\n" +
                "<strong>Личный кабинет</strong>&nbsp;&mdash; закрытая от&nbsp;публичного доступа часть Приложения, доступ Пользователя к&nbsp;которой осуществляется с&nbsp;использованием Учетной записи.<br>\n" +
                "<strong>Лицензия&nbsp;</strong>&mdash; право Пользователя использовать Приложение на&nbsp;условиях простой (неисключительной) лицензии с&nbsp;сохранением за&nbsp;Правообладателем права выдачи лицензий другим лицам на&nbsp;условиях Соглашения.<br>\n" +
                "<strong>Приложение&nbsp;</strong>&mdash; программное обеспечение для использования на&nbsp;мобильных устройствах, доступное для скачивания на&nbsp;платформе в&nbsp;GooglePlay.<br>\n" +
                "<strong>Оферта&nbsp;</strong>&mdash; настоящий документ, размещенный в&nbsp;сети Интернет по&nbsp;адресу: <a href=\"https://portal.example/apps/terms_of_use/\">https://portal.example/apps/terms_of_use/</a>.<br>\n" +
                "<strong>Учетная запись Пользователя&nbsp;</strong>&mdash; совокупность информационных данных о&nbsp;Пользователе, зафиксированная в&nbsp;цифровом формате и&nbsp;необходимая для опознавания Пользователя и&nbsp;предоставления доступа к&nbsp;его личным данным, настройкам и&nbsp;контенту.</p>\n" +
                "<p><strong>1.2. Заверения Пользователя</strong> <br>\n" +
                "1.2.1. Принятием условий Соглашения, Пользователь подтверждает свою информированность о&nbsp;том, что провайдер мобильных сетей, используемых Пользователем, может взимать дополнительную плату за&nbsp;передачу данных при использовании отдельных функций Приложения.<br>\n" +
                "1.2.2. Принятием условий Соглашения, Пользователь дает согласие на&nbsp;получение рекламных сообщений от&nbsp;третьих лиц при использовании Приложения. При этом Правообладатель не&nbsp;несет ответственности за&nbsp;содержание и&nbsp;достоверность таких рекламных сообщений, как и&nbsp;не&nbsp;несет ответственность за&nbsp;действия третьих лиц в&nbsp;случае перехода Пользователя из&nbsp;Приложения по&nbsp;активным ссылкам.<br>\n" +
                "1.2.3. Принятием условий Соглашения, Пользователь дает Правообладателю неисключительную лицензию с&nbsp;неограниченной территорией использования с&nbsp;правом передачи и&nbsp;выдачи сублицензий на&nbsp;хранение, копирование, использование, распространение, изменение, копирование контента Пользователя для дальнейшей установки возможных обновлений Приложения и&nbsp;возможности сохранения настроек и&nbsp;информации Пользователя.<br>\n" +
                "1.2.4. Принятием условий Соглашения, Пользователь принимает на&nbsp;себя ответственность проверить контроль и&nbsp;соответствие Приложения техническим возможностям мобильного устройства (минимальное требование: версия Android не&nbsp;ниже 8.0). <br>\n" +
                "</p>\n" +
                "<p><strong>2. Предмет Соглашения</strong> <br>\n" +
                "2.1. Соглашение определяет порядок и&nbsp;условия предоставления Правообладателем Пользователю права использования Приложения на&nbsp;условиях простой (неисключительной) лицензии и&nbsp;оказания платных или безвозмездных дополнительных услуг.<br>\n" +
                "2.2. Правообладатель предоставляет Пользователю право за&nbsp;дополнительную плату совершать in-app покупки дополнительных возможностей и/или функционала Приложения, а&nbsp;также приобрести доступ к&nbsp;Приложению без получения рекламной информации за&nbsp;единоразовую оплату.<br>\n" +
                "2.2. Правообладатель гарантирует, что он&nbsp;является правообладателем исключительных прав на&nbsp;Приложение.<br>\n" +
                "2.3. Срок лицензии&nbsp;&mdash; весь срок действия исключительных прав на&nbsp;Приложение.<br>\n" +
                "2.4. Территория использования Приложения Пользователем не&nbsp;ограничена.<br>\n" +
                "2.5. Приложение передается Пользователю в&nbsp;момент установки на&nbsp;мобильное устройство Пользователя.</p>\n" +
                "<p><strong>3. Принятие Соглашения</strong> <br>\n" +
                "3.1. Соглашение считается заключенным, если Пользователь загрузил, установил или начал фактическое использование Приложения.<br>\n" +
                "3.2. Пользователь регистрирует Личный кабинет в&nbsp;Приложении посредством введения необходимых данных и&nbsp;создания пароля. <br>\n" +
                "3.3. В&nbsp;Личном кабинете может быть указана следующая информация о&nbsp;Пользователе:<br>\n" +
                "&mdash;&nbsp;фамилия, имя, отчество;<br>\n" +
                "&mdash;&nbsp;пол;<br>\n" +
                "&mdash;&nbsp;дата рождения;<br>\n" +
                "&mdash;&nbsp;страна;<br>\n" +
                "&mdash;&nbsp;город;<br>\n" +
                "&mdash;&nbsp;образование;<br>\n" +
                "&mdash;&nbsp;сфера занятий;<br>\n" +
                "&mdash;&nbsp;время отправки напоминаний об&nbsp;избранных событиях на&nbsp;устройство пользователя;<br>\n" +
                "&mdash;&nbsp;день отправки напоминаний об&nbsp;избранных событиях на&nbsp;e-mail пользователя;<br>\n" +
                "&mdash;&nbsp;фото или аватар пользователя. <br>\n" +
                "3.4. Совершая действия по&nbsp;принятию оферты, Пользователь подтверждает свое полное и&nbsp;безоговорочное согласие со&nbsp;всеми условиями настоящего Соглашения и&nbsp;обязуется их&nbsp;соблюдать. Соглашение может быть принято исключительно в&nbsp;целом, без каких-либо оговорок.<br>\n" +
                "<br>\n" +
                "<strong>4. Срок действия, изменения и&nbsp;отзыв оферты</strong> <br>\n" +
                "4.1. Настоящая Оферта не&nbsp;имеет специально установленного срока для ее&nbsp;принятия. Оферта действует с&nbsp;момента ее&nbsp;опубликования (или доведения до&nbsp;сведения Пользователя в&nbsp;иной форме), а&nbsp;в&nbsp;части изменений&nbsp;&mdash; с&nbsp;даты опубликования соответствующих изменений,&nbsp;&mdash; до&nbsp;дня, следующего за&nbsp;днем опубликования Правообладателем извещения о&nbsp;прекращении действия оферты. Оферта может быть отозвана Правообладателем в&nbsp;одностороннем порядке без отдельного уведомления Пользователя. Информация об&nbsp;отзыве размещается на&nbsp;сайте Правообладателя.<br>\n" +
                "4.2. Условия Соглашения могут быть изменены Правообладателем в&nbsp;любое время в&nbsp;одностороннем внесудебном порядке путем опубликования изменений или новой редакции Соглашения по&nbsp;адресу: <a href=\"https://portal.example/apps/terms_of_use/\">https://portal.example/apps/terms_of_use/</a>. Изменения вступают в&nbsp;силу для Пользователя с&nbsp;даты, следующей за&nbsp;датой их&nbsp;публикации, при условии продолжения использования Пользователем Приложения после публикации изменений либо принятия обновленной версии Соглашения. При несогласии Пользователя с&nbsp;внесенными изменениями он&nbsp;обязан отказаться от&nbsp;использования Приложения.</p>\n" +
                "<p><strong>5. Права и&nbsp;обязанности сторон</strong> <br>\n" +
                "5.1. Правообладатель обязуется: <br>\n" +
                "&mdash;&nbsp;Предоставить Пользователю право использования Приложения на&nbsp;условиях Соглашения и&nbsp;не&nbsp;препятствовать такому использованию;<br>\n" +
                "&mdash;&nbsp;Предоставлять доступ к&nbsp;Приложению, за&nbsp;исключением времени проведения профилактических мероприятий, технологических и&nbsp;иных сбоев, отсутствие которых Правообладатель не&nbsp;гарантирует;<br>\n" +
                "&mdash;&nbsp;Информировать по&nbsp;вопросам работы с&nbsp;Приложением посредством ответов на&nbsp;запросы, направляемые Пользователем по&nbsp;электронной почте службы поддержки <a href=\"mailto:support@company.example\">support@company.example</a>. <br>\n" +
                "&mdash;&nbsp;Обеспечить конфиденциальность и&nbsp;защиту информации о&nbsp;Пользователе и&nbsp;информации, хранимой Пользователем как контент, если только Пользователь самостоятельно не&nbsp;сделает такую информацию общедоступной.</p>\n" +
                "<p> 5.2. Пользователь обязуется:<br>\n" +
                "&mdash;&nbsp;Использовать Приложение только в&nbsp;пределах тех прав и&nbsp;теми способами, которые предусмотрены в&nbsp;Соглашении;<br>\n" +
                "&mdash;&nbsp;Предоставлять при регистрации достоверные, полные и&nbsp;актуальные данные, следить за&nbsp;их&nbsp;актуализацией. Если Пользователь предоставляет неверную информацию или у&nbsp;Правообладателя есть основания полагать, что предоставленная Пользователем информация неполная или недостоверная, или не&nbsp;позволяет идентифицировать Пользователя, Правообладатель имеет право по&nbsp;своему усмотрению заблокировать либо удалить Учетную запись Пользователя и&nbsp;отказать Пользователю в&nbsp;использовании Приложения либо его отдельных функций. Правообладатель вправе в&nbsp;любой момент потребовать от&nbsp;Пользователя подтверждения данных, указанных при регистрации в&nbsp;Учетной записи, в&nbsp;том числе, путем предоставления подтверждающих документов. Непредоставление подтверждения по&nbsp;усмотрению Правообладателя может быть приравнено к&nbsp;предоставлению недостоверной информации.<br>\n" +
                "&mdash;&nbsp;Хранить в&nbsp;тайне и&nbsp;не&nbsp;раскрывать третьим лицам информацию о&nbsp;доступе к&nbsp;своей Учетной записи.<br>\n" +
                "&mdash;&nbsp;Обеспечить конфиденциальность полученной при сотрудничестве с&nbsp;Правообладателем информации.<br>\n" +
                "&mdash;&nbsp;Не&nbsp;использовать Приложение каким-либо способом, не&nbsp;разрешенным Соглашением, в&nbsp;частности, запрещается:<br>\n" +
                "А) воспроизводить Приложение, создавая копии на&nbsp;любом материальном носителе, модифицировать, вносить какие-либо изменения в&nbsp;Приложение и&nbsp;его части; <br>\n" +
                "Б) использовать Приложение для создания производных программных продуктов; <br>\n" +
                "В) распространять Приложение любым способом; удалять или изменять знаки охраны авторских прав; пытаться обойти технические ограничения (технические меры защиты авторских прав) и&nbsp;использовать Приложение каким-либо иным образом, прямо не&nbsp;предусмотренным Соглашением; <br>\n" +
                "Г) декомпилировать, разбирать или каким-либо другим способом пытаться извлечь исходный код программного обеспечения;<br>\n" +
                "Д) использовать без специального на&nbsp;то&nbsp;разрешения автоматизированные скрипты (программы, боты, краулеры) для сбора информации посредством Приложения, удалять или изменять любой торговый знак, логотип, знак охраны авторского права и&nbsp;прочие подобные уведомления в&nbsp;Приложение; <br>\n" +
                "Е) осуществлять действия, направленные на&nbsp;нарушение нормального функционирования Приложения;<br>\n" +
                "&mdash;&nbsp;Незамедлительно информировать Правообладателя обо всех ставших ему известных фактах противоправного использования третьими лицами Приложения.</p>\n" +
                "<p>5.3. Правообладатель вправе:<br>\n" +
                "&mdash;&nbsp;Предоставлять обновления для Приложения и&nbsp;предлагать их&nbsp;установку на&nbsp;мобильное устройство Пользователя, при этом Правообладатель не&nbsp;гарантирует, что Приложение будет функционировать без установки предлагаемых обновлений.<br>\n" +
                "&mdash;&nbsp;\n" +
                "В&nbsp;случае нарушения Пользователем Соглашения, исключительных прав Правообладателя на&nbsp;Приложение, а&nbsp;равно в&nbsp;случае нарушения Пользователем прав третьих лиц с&nbsp;использованием Приложения, расторгнуть Соглашение, прекратить доступ Пользователя к&nbsp;Приложению, а&nbsp;также применить к&nbsp;Пользователю иные меры с&nbsp;целью соблюдения требований законодательства или прав и&nbsp;законных интересов третьих лиц.</p>\n" +
                "<p>5.4. Пользователь вправе:<br>\n" +
                "&mdash;&nbsp;Использовать Приложения в&nbsp;пределах и&nbsp;способами, объеме и&nbsp;порядке, предусмотренными Соглашением.</p>\n" +
                "<p><strong>6. Условия Лицензии Пользователя</strong> <br>\n" +
                "6.1. Пользователю предоставляется Лицензия на&nbsp;использование Приложения без права предоставления сублицензий для личного (некоммерческого) использования.<br>\n" +
                "6.2. Лицензия предусматривает следующие способы использования Приложения:<br>\n" +
                "&mdash;&nbsp;Воспроизведение (загрузка) Приложения на&nbsp;мобильное устройство;<br>\n" +
                "&mdash;&nbsp;Изготовление архивной копии Приложения для целей замены загруженного экземпляра Приложения;<br>\n" +
                "&mdash;&nbsp;Осуществление действий, необходимых для функционирования на&nbsp;технических средствах в&nbsp;рамках полученной лицензии.<br>\n" +
                "6.3. Право использования Приложения возникает у&nbsp;Пользователя в&nbsp;момент заключения настоящего Соглашения.<br>\n" +
                "6.4. Приложение предоставляется Правообладателем на&nbsp;условиях &laquo;как есть&raquo;, что означает отказ от&nbsp;любых гарантий в&nbsp;отношении заявленных или предполагаемых свойств Приложения. Любые заявления, заверения относительно свойств Приложения или его функций, являются технической информацией и&nbsp;не&nbsp;являются гарантийным обязательством Правообладателя.</p>\n" +
                "<p><strong>7. Обработка персональных данных </strong> <br>\n" +
                "7.1. До&nbsp;момента заключения Соглашения Пользователь, как субъект данных или представитель субъекта данных обязуется ознакомиться с&nbsp;Политикой конфиденциальности в&nbsp;отношении обработки персональных данных, получаемых через приложения для мобильных устройств, расположенной по&nbsp;адресу <a href=\"https://portal.example/apps/privacy_policy/\">https://portal.example/apps/privacy_policy/</a>.<br>\n" +
                "7.2. Персональные данные обрабатываются при наличии законных оснований для обработки данных (например, для заключения и&nbsp;исполнения Соглашения и&nbsp;иных договоров между Правообладателем и&nbsp;субъектами данных или представляемыми ими лицами). </p>\n" +
                "<p><strong>8. Ответственность сторон</strong> <br>\n" +
                "8.1. Стороны несут ответственность за&nbsp;неисполнение или ненадлежащее исполнение своих обязательств в&nbsp;соответствии с&nbsp;условиями Соглашения и&nbsp;законодательством РФ.<br>\n" +
                "8.2. Правообладатель не&nbsp;принимает на&nbsp;себя ответственность за&nbsp;соответствие Приложения целям использования.<br>\n" +
                "8.3. Правообладатель не&nbsp;несет ответственности за&nbsp;технические перебои в&nbsp;работе оборудования и&nbsp;Приложения. Вместе с&nbsp;тем Правообладатель обязуется принимать все разумные меры для предотвращения таких перебоев.<br>\n" +
                "8.4. Использование Приложения способом, не&nbsp;предусмотренным Соглашением, либо по&nbsp;прекращении действия Соглашения, либо иным образом за&nbsp;пределами прав, предоставленных Пользователю по&nbsp;Соглашению, влечет ответственность в&nbsp;соответствии с&nbsp;законодательством РФ.<br>\n" +
                "8.5. Правообладатель не&nbsp;гарантирует, что Приложение будет соответствовать требованиям и&nbsp;ожиданиям Пользователя, а&nbsp;также не&nbsp;гарантирует работоспособность Приложения совместно с&nbsp;программным обеспечением и&nbsp;оборудованием других изготовителей; не&nbsp;гарантирует, что Приложение не&nbsp;содержит ошибки, не&nbsp;гарантирует бесперебойную работу Приложения, не&nbsp;гарантирует сохранность данных Пользователя; не&nbsp;несет ответственности за&nbsp;результаты, полученные при использовании Приложения, не&nbsp;несет ответственности за&nbsp;прямые или косвенные убытки любого рода, понесенные вследствие использования либо неиспользования Приложения.</p>\n" +
                "<p><strong>9. Разрешение споров</strong> <br>\n" +
                "9.1. Претензионный порядок досудебного урегулирования споров из&nbsp;Соглашения является обязательным. Срок рассмотрения&nbsp;&mdash; 10&nbsp;рабочих дней.<br>\n" +
                "9.2. Споры по&nbsp;настоящему Соглашению разрешаются в&nbsp;судебном порядке в&nbsp;соответствии с&nbsp;законодательством РФ.</p>\n" +
                "<p><strong>10. Заключительные положения</strong> <br>\n" +
                "10.1. К&nbsp;отношениям Сторон по&nbsp;Соглашению применяется законодательство Российской Федерации. </p>\n" +
                "<p><strong>Правообладатель:</strong> <br>\n" +
                "Общество с&nbsp;ограниченной ответственностью &laquo;ПРИМЕР&raquo;<br>\n" +
                "ОГРН: 0000000000000<br>\n" +
                "ИНН: 0000000000<br>\n" +
                "Адрес: 000000, город Примерск, улица Примерная, 1&nbsp;литера&nbsp;А, офис 1<br>\n" +
                "E-mail: <a href=\"mailto:support@company.example\">support@company.example</a></p>\n" +
                "<p>Дата публикации: 02.01.2021</p>";
        // The title is split across two lines by the embedded newline. The HTML body goes in as
        // the fifth argument. The remaining arguments are fixed placeholders: single spaces, false
        // and EventType.UNKNOWN.
        CalendarEvent mEvent = new CalendarEvent("ПОЛЬЗОВАТЕЛЬСКОЕ СОГЛАШЕНИЕ\n"+
                "об использовании мобильных приложений-программ от проекта portal.example", " ", false, " ", html, CalendarEvent.EventType.UNKNOWN);
        // The Intent is built from this activity, so SinglePageTemplate starts in the same task as
        // the settings screen.
        Intent mIntent = new Intent(this, SinglePageTemplate.class);
        // The key is CalendarEvent.class.getSimpleName(), which evaluates to "CalendarEvent".
        // SinglePageTemplate must read the extra with that same key. Because putExtra accepts this
        // object, CalendarEvent must be Serializable or Parcelable, and the event is carried as
        // that form rather than as a live reference.
        mIntent.putExtra(CalendarEvent.class.getSimpleName(), mEvent);
        // With REORDER_TO_FRONT, if a SinglePageTemplate already exists in the task it is moved to
        // the top instead of being created again. In that case the new intent arrives through
        // onNewIntent, while getIntent in that activity still returns the earlier one.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Starting the activity covers this screen, so onStop follows and launches
        // SaveNotificationsTask even though nothing on this screen was changed.
        startActivity(mIntent);
    }


    // Rewrites the stored notification settings, then saves the settings elsewhere.
    public class SaveNotificationsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Runs on the AsyncTask worker thread, so database and network work here does not block
         * the UI thread. Being an inner class, the task keeps a reference to the enclosing
         * activity until it finishes.
         */
        @Override
        public Integer doInBackground(Void... voids) {
            // Uses the application context so the helper, which lives as long as this background
            // run, does not depend on the activity, which may already be stopped. A fresh helper
            // is made on each run and closed at the end.
            LocalDatabaseHelper dbhelper = new LocalDatabaseHelper(getApplicationContext());
            // getWritableDatabase opens the database and, if needed, creates or upgrades it
            // through the helper's callbacks. Doing this off the UI thread keeps that possibly
            // slow step off the screen.
            SQLiteDatabase db = dbhelper.getWritableDatabase();

            // Marks the start of the save in the log under the APPLOG tag, which pairs with the
            // closing message at the end of this method.
            Log.i("APPLOG", "DB: notifications data save started...");

            // The table name is a constant, so the formatted statement is always DELETE FROM
            // notifications_table;. Clearing every row first means a successful insert leaves
            // exactly one settings row, no matter how many earlier saves ran.
            String SAVE_DBNOTIF_SQL = String.format("DELETE FROM %s;", "notifications_table");
            // This statement sits outside the try block. Its failure is not caught here and ends
            // the task before the insert, the closing log, close() and SoapSync.saveSettings run.
            db.execSQL(SAVE_DBNOTIF_SQL);

            // Only the building and running of the insert are guarded. The delete has already
            // happened and no transaction wraps the two statements, so a failed insert leaves
            // notifications_table empty.
            try{
                // The columns are filled in order. notifications_show gets
                // BillingManager.notificationsOn, notifications_sound gets BillingManager.notificationSound,
                // and notifications_time gets notificationTime. The flags go in as quoted text
                // 'true' or 'false', not as integers, so any reader must compare them as strings.
                // For example, notificationsOn true and notificationSound false store the row ('true',
                // 'false', <time>).
                SAVE_DBNOTIF_SQL = String.format("INSERT INTO %s (%s, %s, %s) VALUES ('%s', '%s', '%s')", "notifications_table",
                        "notifications_show",
                        "notifications_sound",
                        "notifications_time",
                        BillingManager.notificationsOn ? "true" : "false",
                        BillingManager.notificationSound ? "true" : "false",
                        BillingManager.notificationTime
                );
                // execSQL runs a single statement that returns no rows, which suits an INSERT. On
                // failure it throws, and the catch below handles that.
                db.execSQL(SAVE_DBNOTIF_SQL);
            }catch (Exception e) {
                // The failure is only logged, and the message may be null. Execution then
                // continues to the closing log, the helper close and the remote save as if the
                // insert had succeeded.
                Log.e("APPLOG", "SAVE_DBNOTIF_EXCEPTION:" + e.getMessage());
            }

            // This message is logged whether or not the insert succeeded, so it only confirms that
            // the task reached this point.
            Log.i("APPLOG", "DB: notifications data saved");
            // Closing the helper also closes the database opened above. It runs after both
            // statements and before the remote call, so the connection is not held open during
            // SoapSync.saveSettings.
            dbhelper.close();


            // Called on the same background thread after the local write, whatever the insert's
            // outcome. Whatever it reads and sends is decided inside SoapSync, not passed in from
            // here.
            SoapSync.saveSettings();
            // Every path that gets this far returns 0. The value carries no success or failure
            // information about the insert, which is decided only by the log output above.
            return 0;
        }
    }
}
